/*
 * Shows the app's label and its package version name, filling both text views after the base
 * activity has set the layout.
 */
package com

import android.widget.TextView
import com.ultra.base.BaseVpnActivity
import ultra.cyber.vpn.pro.R

class AboutActivity : BaseVpnActivity() {
    override fun getLayoutId() = R.layout.activity_about

    override fun initView() {
        findViewById<TextView>(R.id.tv_name).text = applicationInfo.loadLabel(packageManager)
        findViewById<TextView>(R.id.tv_version).text =
            "Version " + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
