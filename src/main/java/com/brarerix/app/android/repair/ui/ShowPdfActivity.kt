package com.brarerix.app.android.repair.ui

import androidx.appcompat.app.AppCompatActivity

class ShowPdfActivity : AppCompatActivity()
