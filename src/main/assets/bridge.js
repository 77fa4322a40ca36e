/* Injected by the app on every load (as a javascript: URL, so no line comments), defined once. */
if (!window.BKBridge) {
    window.BKBridge = (function () {
        var callbacks = {};
        var nextId = 1;
        return {
            /* callback id 0: no answer wanted */
            call: function (name, params, callback) {
                var id = 0;
                if (callback) {
                    id = nextId++;
                    callbacks[id] = callback;
                }
                NativeBridge.JsBridge(name, String(id), encodeURIComponent(JSON.stringify(params === undefined ? {} : params)));
            },
            ResultCallBack: function (id, result) {
                var callback = callbacks[id];
                if (callback) {
                    callback(result);
                }
            }
        };
    })();
}
