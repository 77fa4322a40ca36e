/*
 * Declares an empty class with no fields or methods.
 */
package com.brarerix.app.android.repair.model

class AddBean
