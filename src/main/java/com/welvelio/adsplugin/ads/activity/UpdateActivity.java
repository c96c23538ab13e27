/*
 * Shows a full-screen prompt asking the user to update the host app. It logs an analytics event
 * when shown and again on each button press. Cancel simply closes it, while install opens this
 * package's Play Store page and then closes.
 */
package com.welvelio.adsplugin.ads.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.AdAppHelper;

public class UpdateActivity extends Activity {
    @Override
    protected void onCreate ( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        AdAppHelper.getInstance( getApplicationContext() ).logEvent( "ADSDK_广告", "更新弹窗", "显示" );

        setContentView( R.layout.adsplugin_update_dialog );
        findViewById( R.id.adsplugin_update_close_button ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                AdAppHelper.getInstance( getApplicationContext() ).logEvent( "ADSDK_广告", "更新弹窗", "点击取消" );

                finish();
            }
        } );

        findViewById( R.id.adsplugin_update_install_button ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
                AdAppHelper.getInstance( getApplicationContext() ).logEvent( "ADSDK_广告", "更新弹窗", "点击安装" );
                // 跳转到谷歌市场
                openStoreUrl( "https://play.google.com/store/apps/details?id=" + getPackageName() );
                // The store is started before finish, so this prompt is already gone when the user
                // comes back.
                finish();
            }
        } );

    }


    private void openStoreUrl ( String url ) {
        boolean marketAvailable = false;

        // Probes for the Play Store package. NameNotFoundException means it is absent, and the
        // view intent is then left open to any handler, such as a browser.
        try {
            // check if the Google Play Store is installed
            getPackageManager().getApplicationInfo( "com.android.vending", 0 );
            marketAvailable = true;
        } catch ( PackageManager.NameNotFoundException e ) {
            marketAvailable = false;
        }

        try {
            Uri marketUri = Uri.parse( url );
            Intent marketIntent = new Intent( Intent.ACTION_VIEW, marketUri );
            // Pinning the package makes the https details link open in the Play Store app instead
            // of any other handler.
            if ( marketAvailable ) {
                // if the app found, query it directly
                marketIntent.setPackage( "com.android.vending" );
            }
            // NEW_TASK lets the store open as its own task.
            marketIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            // If no app can handle the intent, the exception is printed and swallowed, and the
            // caller still finishes.
            this.startActivity( marketIntent );
        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }

}
