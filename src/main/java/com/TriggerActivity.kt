/*
 * Shows a static screen from its layout whose only wired control, the back text view, finishes the
 * activity.
 */
package com

import android.widget.TextView
import com.ultra.base.BaseVpnActivity
import ultra.cyber.vpn.pro.R

class TriggerActivity : BaseVpnActivity() {
    override fun getLayoutId() = R.layout.activity_trigger

    override fun initView() {
        findViewById<TextView>(R.id.tv_back).setOnClickListener { finish() }
    }
}
