/*
 * Shows the strings passed in the "look" extra as a four-column photo grid. Tapping a cell opens
 * ImageGalleryActivity with the tapped position, a source flag of 0 and the whole list, so the
 * gallery can start at that photo and page through the rest.
 */
package com.brarerix.app.android.repair.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brarerix.app.android.repair.R
import com.brarerix.app.android.repair.ui.adapter.GridAdapter

class LookActivity : AppCompatActivity(), GridAdapter.Onclick {
    private lateinit var recyclerview: RecyclerView
    private lateinit var back_finish: ImageView
    private lateinit var look: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_look)
        // The extra is required: if it is missing, the !! throws and the screen fails to open.
        look = intent.getStringArrayListExtra("look")!!
        recyclerview = findViewById(R.id.recyclerview)
        val layout = GridLayoutManager(this, 4)
        recyclerview.layoutManager = layout
        val adapter = GridAdapter(this, look)
        recyclerview.adapter = adapter
        adapter.setOnclick(this)

        findViewById<TextView>(R.id.title).text = "照片列表"
        back_finish = findViewById(R.id.back_finish)
        back_finish.visibility = View.VISIBLE
        back_finish.setOnClickListener { finish() }
    }

    /**
     * position is the adapter index into look, so it also indexes BigImgUrlList in the gallery.
     * For example, tapping the fifth cell sends 4.
     */
    override fun setOnclick(view: View, position: Int) {
        val intent = Intent(this, ImageGalleryActivity::class.java)
        //图标URL详情页面中参数 当前点击位置的id
        intent.putExtra("BigImgUrlID", position)
        //来源标识 0：照片列表
        intent.putExtra("from", 0)
        //图标URL详情页面中附加参数 组件url列表
        intent.putStringArrayListExtra("BigImgUrlList", look)
        startActivity(intent)
        // Runs right after startActivity so that the gallery's entry uses the slide-down
        // animation.
        overridePendingTransition(R.anim.slide_down_in, R.anim.slide_none)
    }

}
