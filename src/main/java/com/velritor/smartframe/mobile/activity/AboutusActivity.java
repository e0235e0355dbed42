/*
 * Screen whose layout is set through the ContentView annotation, showing a fixed version label
 * followed by the app version from SystemTool under an about-us title.
 */
package com.velritor.smartframe.mobile.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.velritor.smartframe.mobile.R;
import com.velritor.smartframe.mobile.utils.SystemTool;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_aboutus)
public class AboutusActivity extends BaseActivity {

    @ViewInject(R.id.aboutus_version_text)
    private TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleContent(R.string.aboutus);

        // tvVersion is injected during super.onCreate, so it can only be used after that call.
        String version = getString(R.string.version) + SystemTool.getAppVersion(AboutusActivity.this);
        tvVersion.setText(version);
    }
}
