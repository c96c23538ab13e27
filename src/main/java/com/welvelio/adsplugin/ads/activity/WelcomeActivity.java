/*
 * Shows a first-run welcome and consent screen styled by the AppWelcomeConfig from AdAppHelper,
 * then hands over to the host app's main intent. onCreate loads the config, binds and styles the
 * views, turns links in the policy texts into clickable spans and fades the screen in over one
 * second. A boolean preference records acceptance. Once it is set, the check boxes are hidden and
 * the screen launches the main intent by itself when the fade ends. Until then, the start button
 * launches it only when both boxes are ticked.
 */
package com.welvelio.adsplugin.ads.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.AdAppHelper;
import com.welvelio.adsplugin.ads.entity.AppWelcomeConfig;
import com.welvelio.adsplugin.views.ClickableUrlSpan;
import com.welvelio.adsplugin.views.widget.checkbox.SmoothCheckBox;

public class WelcomeActivity extends Activity {
    SmoothCheckBox termCheck;
    TextView privacyLinkView;
    ImageView logoImage;
    RelativeLayout rootLayout;
    TextView appNameView;
    TextView detailView;
    Button startButton;
    /**
     * Set in onCreate before bindViews and applyTexts, which both read it. The back and launch
     * handlers read it later as well.
     */
    AppWelcomeConfig welcomeConfig;
    // Controls elements
    RelativeLayout privacyLayout;
    TextView privacyContentView;
    TextView termLinkView;
    SmoothCheckBox privacyCheck;

    private void applyTexts () {
        // The texts are set before makeLinksClickable runs, because it only converts spans already
        // present in each view's text.
        privacyContentView.setText( welcomeConfig.termText );
        termLinkView.setText( welcomeConfig.termLink );
        privacyLinkView.setText( welcomeConfig.privacyLink );
        privacyContentView.setTextColor( welcomeConfig.subTitleColor );
        privacyLinkView.setTextColor( welcomeConfig.subTitleColor );
        termLinkView.setTextColor( welcomeConfig.subTitleColor );

        makeLinksClickable( privacyContentView );
        makeLinksClickable( termLinkView );
        makeLinksClickable( privacyLinkView );
    }

    private void playFadeInAnimation () {
        ObjectAnimator fadeInAnimation;
        fadeInAnimation = ObjectAnimator.ofFloat( rootLayout, "alpha", 0f, 1f ).
                setDuration( 1000 );
        fadeInAnimation.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart (Animator animator) {
                rootLayout.setVisibility( View.VISIBLE );

            }

            @Override
            public void onAnimationEnd (Animator animator) {
                // Users who accepted earlier go to the main screen as soon as the 1 s fade ends,
                // unless back or start already closed this screen. Others stay until they tap start.
                if ( !isFinishing() && PreferenceManager.getDefaultSharedPreferences( WelcomeActivity.this )
                        .getBoolean( "adsplugin_privacy_accepted", false ) ) {
                    launchMainActivity();
                }
            }

            @Override
            public void onAnimationCancel (Animator animation) {
            }

            @Override
            public void onAnimationRepeat (Animator animation) {
            }
        } );
        fadeInAnimation.start();
    }

    void bindViews () {
        logoImage = findViewById( R.id.iv_logo );
        rootLayout = findViewById( R.id.rl_root );
        appNameView = findViewById( R.id.tv_app_name );
        detailView = findViewById( R.id.tv_detail );
        startButton = findViewById( R.id.start_btn );
        // Config resources and colours are applied right after each lookup, so welcomeConfig must
        // already be loaded when this runs.
        startButton.setBackgroundResource( welcomeConfig.startBtnBg );
        startButton.setTextColor( welcomeConfig.startBtnColor );
        // Start goes through handleAgreeClick, which checks both boxes before launching.
        startButton.setOnClickListener( this::handleAgreeClick );

        logoImage.setImageResource( welcomeConfig.appIcon );
        appNameView.setText( welcomeConfig.appName );
        detailView.setText( welcomeConfig.appDesc );
        rootLayout.setBackgroundColor( welcomeConfig.backGroundColor );
        appNameView.setTextColor( welcomeConfig.titleColor );
        detailView.setTextColor( welcomeConfig.subTitleColor );

        // assign view controls
        privacyContentView = findViewById( R.id.privacy_content );
        termLinkView = findViewById( R.id.check_textagreement );
        privacyLinkView = findViewById( R.id.check_textprivacy );

        privacyLayout = findViewById( R.id.privacy_rl );
        privacyCheck = findViewById( R.id.privacy_check );
        termCheck = findViewById( R.id.term_check );

        // Both boxes use the link colour when ticked and checkOffColor when not.
        termCheck.setColorOn( welcomeConfig.textLinkColor );
        privacyCheck.setColorOn( welcomeConfig.textLinkColor );

        termCheck.setColorOff( welcomeConfig.checkOffColor );
        privacyCheck.setColorOff( welcomeConfig.checkOffColor );

        privacyLinkView.setLinkTextColor( welcomeConfig.textLinkColor );
        privacyContentView.setLinkTextColor( welcomeConfig.textLinkColor );
        termLinkView.setLinkTextColor( welcomeConfig.textLinkColor );
    }

    // 打开主页面并关闭欢迎页
    protected void launchMainActivity () {
        // With a null mainIntent the screen just closes without starting anything.
        Intent mainIntent = welcomeConfig.mainIntent;
        if(mainIntent != null){
            startActivity(mainIntent);
        }
        finish();
    }

    @Override
    public void onBackPressed () {
        // With backPressKill the whole process is ended, not just this activity; otherwise back
        // finishes the screen as usual.
        if ( welcomeConfig.backPressKill ) {
            int pid = android.os.Process.myPid(); // 获取进程 id
            android.os.Process.killProcess( pid ); // 杀死进程
            System.exit( 0 ); // 退出程序
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate ( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // 设置窗口特征，移除标题栏
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        // 设置窗口标志，全屏显示
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // 获取欢迎界面配置
        welcomeConfig = AdAppHelper.getInstance( this ).getTermConfig();
        // The config is read before the layout is set, so bindViews can style the views straight
        // away.
        setContentView( R.layout.adsplugin_activity_welcome );

        // 绑定视图控件
        bindViews();
        // 应用文本内容
        applyTexts();

        // 已接受隐私政策则隐藏勾选区域
        if ( PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "adsplugin_privacy_accepted", false ) ) {
            // Hiding the boxes goes together with the auto-launch in the fade listener, which
            // reads the same preference key.
            privacyLayout.setVisibility( View.GONE );
        } else {
            privacyLayout.setVisibility( View.VISIBLE );
        }

        // 播放欢迎界面淡入动画
        playFadeInAnimation();
    }

    private void handleAgreeClick ( View view ) {
        boolean isprivacy = privacyCheck.isChecked();
        boolean isagreement = termCheck.isChecked();
        // Both boxes must be ticked. commit writes the flag synchronously, so it is stored before
        // the main screen starts and the next launch skips the check.
        if ( isprivacy && isagreement ) {
            PreferenceManager.getDefaultSharedPreferences( this ).edit()
                    .putBoolean( "adsplugin_privacy_accepted", true ).commit();
            launchMainActivity();
        } else {
            // Each unticked box gets its own toast, so with neither ticked two messages are shown
            // one after the other.
            if ( !privacyCheck.isChecked() ) {
                Toast.makeText( this, getResources()
                        .getString( R.string.adsplugin_agree_policy ), Toast.LENGTH_SHORT ).show();
            }
            if ( !termCheck.isChecked() ) {
                Toast.makeText( this, getResources()
                        .getString( R.string.adsplugin_agree_term ), Toast.LENGTH_SHORT ).show();
            }
        }
    }

    // 使URL可点击的方法
    private void makeLinksClickable ( TextView textView ) {
        // The movement method is set even for plain text, but spans are only replaced when the
        // text is Spannable.
        textView.setMovementMethod( LinkMovementMethod.getInstance() );
        CharSequence text = textView.getText();
        if ( text instanceof Spannable ) {
            int end = text.length();
            Spannable spannableText = (Spannable) textView.getText();
            URLSpan[] urls =
                    spannableText.getSpans( 0, end, URLSpan.class );
            SpannableStringBuilder style;
            // The copy keeps the characters, but clearSpans drops every span, styling included, so
            // only the rebuilt link spans survive.
            style = new SpannableStringBuilder( text );
            style.clearSpans();

            // Each URLSpan is replaced by a ClickableUrlSpan over the same range, and its click
            // goes to openLink. For text with no links, the result is the same characters with no
            // spans at all.
            for ( URLSpan urlSpan : urls ) {
                ClickableUrlSpan myURLSpan =
                        new ClickableUrlSpan( urlSpan.getURL(), view -> openLink( urlSpan, view ) );
                style.setSpan( myURLSpan, spannableText.getSpanStart( urlSpan ),
                        spannableText.getSpanEnd( urlSpan ), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            }

            textView.setText( style );
        }
    }

    private void openLink ( URLSpan span, View view ) {
        // Opens the span's URL with a plain ACTION_VIEW intent and lets the system pick the app.
        Uri uri = Uri.parse( span.getURL() );
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_VIEW );
        intent.setData( uri );
        startActivity( intent );
    }


}
