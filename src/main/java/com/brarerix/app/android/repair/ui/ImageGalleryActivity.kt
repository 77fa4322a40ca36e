/*
 * Shows the image URLs from the BigImgUrlList extra, one per pager page, loading each with Glide
 * and keeping a text indicator in step. BigImgUrlID picks the start page, and tapping any image
 * closes the screen.
 */
package com.brarerix.app.android.repair.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.brarerix.app.android.repair.R
import com.brarerix.app.android.repair.view.PreviewerViewPager

/**
 * 大图浏览: 每页一张, 点击关闭
 */
class ImageGalleryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_gallery)
        // A missing extra gives an empty pager.
        val urls = intent.getStringArrayListExtra("BigImgUrlList") ?: arrayListOf()
        val indicator = findViewById<TextView>(R.id.indicator)
        val pager = findViewById<PreviewerViewPager>(R.id.viewpager)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = urls.size

            // Each page's object is its ImageView itself, so a view matches only itself.
            override fun isViewFromObject(view: View, obj: Any) = view === obj

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(this@ImageGalleryActivity)
                image.setOnClickListener { finish() }
                Glide.with(this@ImageGalleryActivity).load(urls[position]).into(image)
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                // Pages beyond the pager's offscreen limit are removed here and rebuilt, reloading
                // through Glide, when revisited.
                container.removeView(obj as View)
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                indicator.text = "${position + 1}/${urls.size}"
            }
        })
        val current = intent.getIntExtra("BigImgUrlID", 0)
        pager.currentItem = current
        // This is set directly because no page change is reported when the start page is already
        // current, as with page 0. For example, BigImgUrlID 2 with 5 URLs shows 3/5.
        indicator.text = "${current + 1}/${urls.size}"
    }
}
