/*
 * A settings screen whose panels are laid out in pixels computed from the stored screen size. It
 * lets the user pick the control hand, a UDRL mode and the app language, open the help screen,
 * start a device firmware upgrade, and set a WiFi SSID from a hidden panel. onCreate finds the
 * views, sizes them in layoutViews, then restores each choice from PrefsUtil. The click handlers
 * write every change back under the same keys. Upgrade progress arrives through the DeviceManager
 * listener and is posted to the UI thread before the full-screen progress overlay is touched.
 */
package com.renberio.camtechfpv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lcfld.hawkeye.R;
import com.briviLio.lxPro;
import com.renberio.camtechfpv.myview.lgInputView;
import com.renberio.camtechfpv.myview.lxUpgradeView;
import com.renberio.camtechfpv.myview.lxVTextBtn;

import java.io.File;
import java.util.Locale;

import unnamed.DeviceManager;
import unnamed.LocaleUtil;
import unnamed.PrefsUtil;
import unnamed.UiUtil;
import unnamed.UpgradePackage;

public class SetActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, lxVTextBtn.OnBtnClickListener, DeviceManager.UpgradeListener {

    private static final String TAG = "SetActivity";
    /**
     * Counter for the hidden WiFi panel: onClick adds one for each click carrying the title id,
     * and onLongClick resets it to 0 after every long press on the title.
     */
    private int titleClickCount = 0;

    private FrameLayout titleContainer;
    private ImageView returnButton;
    private TextView titleText;
    private ScrollView scrollView;
    //遥控
    private FrameLayout ctrlView;
    private TextView ctrlModeText;
    private TextView ctrlModeLeft;
    private TextView ctrlModeRight;
    // UDRL控制模式
    private FrameLayout udrlView;
    private TextView udrlText;
    private lxVTextBtn udrlShowButton;
    private lxVTextBtn udrlHidnButton;
    //语言
    private FrameLayout languageView;
    private TextView languageText;
    private TextView languageZhButton;
    private TextView languageEnButton;
    private TextView languageJpButton;
    //帮助
    private FrameLayout helpView;
    private TextView helpText;
    private TextView helpButton;
    //升级
    private FrameLayout upgradeView;
    private TextView upgradeText;
    private TextView upgradeButton;

    //wifi设置
    private FrameLayout wifiView;
    private TextView wifiText;
    private TextView wifiButton;
    private lgInputView wifiInput;

    /**
     * Full-screen progress overlay, found in initViews and sized over the whole screen in
     * layoutViews; its visibility doubles as the "upgrade running" flag that onBackPressed checks.
     */
    private lxUpgradeView upgradeProgress = null;
    /**
     * Shared singleton, so the upgrade and WiFi calls here act on the same connection other
     * screens use.
     */
    private DeviceManager deviceManager = DeviceManager.getInstance();
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters: LocaleUtil.apply runs before setContentView so its changes are in place
     * when the layout inflates, and the views are found before layoutViews and the restore calls
     * use the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // update language
        LocaleUtil.apply(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_set);

        this.initViews();
        this.initWifiView();
        this.layoutViews();

        // Restores saved state with defaults of false, so on a fresh install the left hand, the
        // "show" UDRL button and whatever language LocaleUtil reports are highlighted.
        this.updateCtrlModeColors(PrefsUtil.get(SetActivity.this, "UserDataRLHand", false));
        this.updateLanguageColors(LocaleUtil.getLanguage(SetActivity.this));
        this.updateUdrlModeButtons(PrefsUtil.get(SetActivity.this, "UserDataUdrlMode", false));
    }

    /**
     * Kept apart from initViews but must also run before layoutViews, which sizes wifiView,
     * wifiInput and wifiButton.
     */
    private void initWifiView() {
        wifiView = findViewById(R.id.act_set_wifi_view);
        wifiText = findViewById(R.id.act_set_wifi_text);
        wifiButton = findViewById(R.id.act_set_wifi_btn);
        wifiButton.setOnClickListener(this);
        wifiInput = findViewById(R.id.act_set_wifi_ipt);
        wifiInput.setup(lgInputView.InputType.TEXT, "", "WiFi SSID");
        // The panel starts hidden unless the long-press toggle has stored true under
        // "UserDataSetWiFi".
        this.showWifiView(PrefsUtil.get(SetActivity.this, "UserDataSetWiFi", false));
    }

    /**
     * A negative status is shown as an error code; a status of 0 or more updates the bar, and
     * status 2 also closes the overlay with a toast.
     */
    @Override
    public void onUpgradeProgress(UpgradePackage upgradePackage, int status, float progress) {
        // The views are only touched inside runOnUiThread, so this callback may be invoked from
        // any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(status >= 0) {
                    // progress is a 0..1 fraction; the cast truncates, so 0.456 becomes 45.
                    upgradeProgress.setProgess((int)(progress * 100));
                    // 2: upgrade finished
                    if(2 == status) {
                        UiUtil.showToast(SetActivity.this, getString(R.string.Update_UpEd));
                        upgradeProgress.setVisibility(View.GONE);
                    }
                } else {
                    // %08x prints the int in two's complement, so a status of -1 shows as
                    // "error:0xffffffff".
                    UiUtil.showToast(SetActivity.this, String.format(Locale.ENGLISH, "error:0x%08x", status));
                }
            }
        });
    }

    /**
     * Finds every view except the WiFi ones and wires the listeners. The UDRL buttons report
     * through onBtnClick via their public listener field, while the others go through onClick and
     * onLongClick.
     */
    private void initViews() {
        titleContainer = findViewById(R.id.act_set_title_view);
        returnButton = findViewById(R.id.act_set_return_btn);
        returnButton.setOnClickListener(this);
        titleText = findViewById(R.id.act_set_title);
        titleText.setOnLongClickListener(this);

        scrollView = findViewById(R.id.act_set_scrollview);

        //遥控
        ctrlView = findViewById(R.id.act_set_ctrlView);
        ctrlModeText = findViewById(R.id.act_set_ctrlModeText);
        ctrlModeLeft = findViewById(R.id.act_set_ctrlMode_l);
        ctrlModeLeft.setOnClickListener(this);
        ctrlModeRight = findViewById(R.id.act_set_ctrlMode_r);
        ctrlModeRight.setOnClickListener(this);

        //帮助
        helpView = findViewById(R.id.act_set_htlp_view);
        helpText = findViewById(R.id.act_set_help_text);
        helpButton = findViewById(R.id.act_set_help);
        helpButton.setOnClickListener(this);

        //升级
        upgradeView = findViewById(R.id.act_set_upgrade_view);
        upgradeText = findViewById(R.id.act_set_upgrade_text);
        upgradeButton = findViewById(R.id.act_set_upgrade);
        upgradeButton.setOnClickListener(this);

        //语言
        languageView = findViewById(R.id.act_set_language_view);
        languageText = findViewById(R.id.act_set_language);
        languageZhButton = findViewById(R.id.act_set_language_zh);
        languageZhButton.setOnClickListener(this);
        languageEnButton = findViewById(R.id.act_set_language_en);
        languageEnButton.setOnClickListener(this);
        languageJpButton = findViewById(R.id.act_set_language_jp);
        languageJpButton.setOnClickListener(this);

        // UDRL控制模式
        udrlView = findViewById(R.id.act_set_UdrlView);
        udrlText = findViewById(R.id.act_set_UdrlText);
        udrlShowButton = findViewById(R.id.act_set_UdrlShow);
        // The field holds a single listener, so assigning it replaces any earlier one rather than
        // adding to it.
        udrlShowButton.listener = this;
        udrlHidnButton = findViewById(R.id.act_set_UdrlHidn);
        udrlHidnButton.listener = this;

        //升级进度
        upgradeProgress = findViewById(R.id.upgradeView);

        // Both UDRL buttons use the same image for both drawable arguments and the same white and
        // 0xFFFF6B6B colours as the other highlighted controls.
        udrlShowButton.setup(R.drawable.udrl_mode_show, R.drawable.udrl_mode_show,
                getString(R.string.ctrl_mode_udrl_show), Color.WHITE, 0xFFFF6B6B);

        udrlHidnButton.setup(R.drawable.udrl_mode_hidn, R.drawable.udrl_mode_hidn,
                getString(R.string.ctrl_mode_udrl_hidn), Color.WHITE, 0xFFFF6B6B);

        //选中的图像
        udrlShowButton.setImgSel(0.67F);
        udrlHidnButton.setImgSel(0.67F);
    }

    /**
     * Dispatches on view id. Every choice first recolours its buttons and then persists the value,
     * so the screen and the stored value stay in step.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.act_set_return_btn:
            this.finish();
            break;
        case R.id.act_set_title:
            // Only counts; the WiFi toggle itself is checked in onLongClick.
            this.titleClickCount ++;
            Log.d(TAG, "on Title Click: " + titleClickCount);
            break;
        case R.id.act_set_ctrlMode_l:
            this.updateCtrlModeColors(false);
            PrefsUtil.put(SetActivity.this, "UserDataRLHand", false);
            break;
        case R.id.act_set_ctrlMode_r:
            this.updateCtrlModeColors(true);
            PrefsUtil.put(SetActivity.this, "UserDataRLHand", true);
            break;
        case R.id.act_set_help:
            this.startActivity(new Intent(SetActivity.this, HelpActivity.class));
            break;
        case R.id.act_set_language_zh:
            // Locale.CHINA.getLanguage() gives "zh", which updateLanguageColors matches by prefix,
            // so the Chinese button lights up.
            this.updateLanguageColors(Locale.CHINA.getLanguage());
            this.setLanguage(Locale.CHINA.getLanguage());
            break;
        case R.id.act_set_language_en:
            this.updateLanguageColors(Locale.ENGLISH.getLanguage());
            this.setLanguage(Locale.ENGLISH.getLanguage());
            break;
        case R.id.act_set_language_jp:
            this.updateLanguageColors(Locale.JAPANESE.getLanguage());
            this.setLanguage(Locale.JAPANESE.getLanguage());
            break;
        case R.id.act_set_upgrade: {
            Log.d(TAG, "Upgrade enable:" + MainActivity.copyEnabled + "  support:"+ deviceManager.isUpgradeSupported());
            // The static MainActivity.copyEnabled flag gates the upgrade; when it is false only
            // the "no update" toast is shown. If getExternalFilesDir returns null, nothing happens
            // at all.
            if(MainActivity.copyEnabled) {
                File dir = this.getExternalFilesDir(null);
                if(null != dir) {
                    if (deviceManager.isConnected() && deviceManager.isUpgradeSupported()) {
                        // The package is expected under a fixed file name in the app's external
                        // files directory.
                        String packagePath = dir.getAbsolutePath() + "/JL_ACSFC_pk.bfu";
                        int result = deviceManager.startUpgrade(packagePath);
                        // The listener is set after startUpgrade returns, and also on failure, so
                        // progress reported from inside startUpgrade would not reach this screen.
                        deviceManager.upgradeListener = this;
                        upgradeProgress.setProgess(0);
                        // A negative result keeps the overlay hidden, calls stopUpgrade and shows
                        // the code in hex; a result of 0 or more shows the overlay at 0%.
                        upgradeProgress.setVisibility(result < 0 ? View.GONE : View.VISIBLE);
                        if (result < 0) {
                            deviceManager.stopUpgrade();
                            UiUtil.showToast(SetActivity.this, String.format(Locale.ENGLISH, "error:0x%08x", result));
                        }
                        Log.d(TAG, "onActivityResult: " + packagePath);
                        Log.d(TAG, "onBtn2Click: " + lxPro.GetEidInFo(result));
                    } else {
                        UiUtil.showToast(SetActivity.this, getString(R.string.plsConnect));
                    }
                }
            } else {
                UiUtil.showToast(SetActivity.this, getString(R.string.NoUpdate));
            }
        }break;
        case R.id.act_set_wifi_btn: {
            String ssid = wifiInput.getText();
            // return leaves onClick at once, so no device call is made for an empty SSID.
            if(TextUtils.isEmpty(ssid)) {
                UiUtil.showToast(SetActivity.this, "请输入WiFi SSID.");
                return;
            }
            Log.d(TAG, "onClick: wifi ssid:" + wifiInput.getText());
            if(this.deviceManager.isConnected()) {
                int result = this.deviceManager.setWifiSsid(ssid);
                String text = "成功";
                // A result of 0 or more keeps the success text; a negative one is replaced by the
                // text lxPro.GetEidInFo returns for that code.
                if(result < 0) {
                    text = lxPro.GetEidInFo(result);
                }
                UiUtil.showToast(SetActivity.this, "设置:"+text);
                Log.d(TAG, "设置:[" + result+ "]:" + text);
            } else {
                UiUtil.showToast(SetActivity.this, getString(R.string.plsConnect));
            }
        }break;
        }
    }

    /**
     * A long press on the title flips the WiFi panel only when the counter stands at exactly 10.
     * Returning true consumes the press, and views with other ids return false.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.act_set_title) {
            Log.d(TAG, "on Title Long Click: " + titleClickCount);
            //连续点击十次,长按触发
            if(this.titleClickCount == 10) {
                // The new state is read from preferences rather than the panel's visibility, then
                // applied and stored, so it survives the next onCreate.
                boolean show = !PrefsUtil.get(SetActivity.this, "UserDataSetWiFi", false);
                this.showWifiView(show);
                PrefsUtil.put(SetActivity.this, "UserDataSetWiFi", show);
                Log.d(TAG, "切换WiFi: " + show + "  升级设置:" + MainActivity.copyEnabled);
            }
            // Reset on every title long press, so 9 or 11 counted clicks just start the count
            // again.
            this.titleClickCount = 0;
            return true;
        }
        return false;
    }

    private void showWifiView(boolean show) {
        // GONE hides the panel; its frame from layoutViews is kept for when it is shown again.
        wifiView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * true highlights the right-hand button in 0xFFFF6B6B and turns the left one white; false does
     * the reverse.
     */
    private void updateCtrlModeColors(boolean b) {
        ctrlModeLeft.setTextColor(b ? Color.WHITE : 0xFFFF6B6B);
        ctrlModeRight.setTextColor(b ? 0xFFFF6B6B : Color.WHITE);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Exactly one of the two buttons is checked: false checks udrlShowButton, true checks
     * udrlHidnButton.
     */
    private void updateUdrlModeButtons(boolean b) {
        this.udrlShowButton.setChecked(!b);
        this.udrlHidnButton.setChecked(b);
    }

    private void updateLanguageColors(String language) {
        // Prefix tests against "zh" and "ja": "zh" or "ja" light their own buttons, while "en" or
        // any other code, such as "fr", falls through to the English button.
        boolean chinese = Locale.CHINESE.getLanguage().startsWith(language);
        boolean japanese = Locale.JAPANESE.getLanguage().startsWith(language);
        boolean english = !chinese && !japanese;

        languageZhButton.setTextColor(chinese ? 0xFFFF6B6B : Color.WHITE);
        languageJpButton.setTextColor(japanese ? 0xFFFF6B6B : Color.WHITE);
        languageEnButton.setTextColor(english ? 0xFFFF6B6B : Color.WHITE);
    }

    /**
     * Returns early when the code is empty or equals the current language, which avoids a needless
     * recreate. Otherwise it saves, applies and recreates, and the new onCreate recolours the
     * buttons from the saved language.
     */
    public void setLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            return;
        }
        if (language.equals(LocaleUtil.getLanguage(this))) {
            return;
        }
        LocaleUtil.saveLanguage(this, language);

        LocaleUtil.apply(this);
        // Recreating rebuilds the activity so the views inflate again with the newly applied
        // language.
        this.recreate();
    }

    /**
     * All frames are absolute pixels derived from MyApplication.screenWidth and screenHeight.
     * Examples below assume 1920x1080: pad 27, title height 118.8, row height 113.4, panel height
     * 317.52, column width 919.5.
     */
    private void layoutViews() {
        float screenWidth = MyApplication.screenWidth;
        float screenHeight = MyApplication.screenHeight;

        //标题
        final float titleSize = 0.110F;
        final float titleSizeWidth = screenWidth;
        final float titleSizeHeight = screenHeight * titleSize;

        // A single pad drives both padX and padY, so horizontal and vertical gaps stay equal.
        float pad = screenHeight * 0.025F;
        float padX = pad;
        float padY = pad;

        UiUtil.setFrame(0, 0, titleSizeWidth, titleSizeHeight, titleContainer);
        UiUtil.setFrame(padX, 0, titleSizeHeight, titleSizeHeight, returnButton);
        UiUtil.setFrame(0, 0, titleSizeWidth, titleSizeHeight, titleText);
        UiUtil.setFrame(0, 0, screenWidth, screenHeight, upgradeProgress);
        UiUtil.setFrame(0, titleSizeHeight, screenWidth, screenHeight - titleSizeHeight, scrollView);

        final float viewBtnHeight = screenHeight * 0.15F;
        final float viewBtnWidth = screenWidth;
        final float viewTxtHeight = viewBtnHeight * 0.700F;

        // Despite its name, this also serves as the panel height. With a row height of 113.4 it
        // gives 2.8 * 113.4 = 317.52.
        final float buttonWidth = 2.8f * viewTxtHeight;

        // Two columns with three pads, one on each side and one between them: (1920 - 3*27) / 2 =
        // 919.5.
        final float columnWidth = (viewBtnWidth - 3 * padX) / 2.0F;

        //遥控
        UiUtil.setFrame(padX, padY, columnWidth, buttonWidth, ctrlView);
        //UDRL控制
        UiUtil.setFrame(padX + columnWidth + padX, padY, columnWidth, buttonWidth, udrlView);
        //帮助
        UiUtil.setFrame(padX, padY + buttonWidth + padY, columnWidth, buttonWidth, helpView);
        //升级
        UiUtil.setFrame(padX + columnWidth + padX, padY + buttonWidth + padY, columnWidth, buttonWidth, upgradeView);

        //语言
        UiUtil.setFrame(padX, padY + buttonWidth + padY + buttonWidth + padY, columnWidth + padX + columnWidth, viewTxtHeight * 3F + padY * 2F, languageView);
        //WiFi
        UiUtil.setFrame(padX, padY + buttonWidth + padY + buttonWidth + padY + (viewTxtHeight * 3F + padY * 2F + padY), columnWidth + padX + columnWidth, buttonWidth, wifiView);

        //遥控
        UiUtil.setFrame(0, 0, columnWidth, viewTxtHeight, ctrlModeText);
        // Vertical slack left under a label row and a button row, halved: (317.52 - 226.8) / 2 =
        // 45.36, then used as the offset below the label.
        float rowY = (buttonWidth - viewTxtHeight * 2.0F) / 2.0F;
        // The two buttons sit symmetrically about the column centre with a 2*padX gap: left at
        // 459.75 - 317.52 - 27 = 115.23, right at 486.75.
        UiUtil.setFrame(columnWidth / 2.0F - buttonWidth - padX, viewTxtHeight + rowY, buttonWidth, viewTxtHeight, ctrlModeLeft);
        UiUtil.setFrame(columnWidth / 2.0F + padX, viewTxtHeight + rowY, buttonWidth, viewTxtHeight, ctrlModeRight);

        // UDRL
        UiUtil.setFrame(0, 0, columnWidth, viewTxtHeight, udrlText);

        // UDRL按钮
        final float udrlInset = viewTxtHeight * 1.05f;
        // Each button takes half the column width. Its height, 317.52 - 1.05*113.4 = 198.45, ends
        // at 311.85, inside the 317.52 panel.
        UiUtil.setFrame(0, viewTxtHeight + 0, columnWidth / 2F, buttonWidth - udrlInset, udrlShowButton);
        UiUtil.setFrame(columnWidth / 2F, viewTxtHeight + 0, columnWidth / 2F, buttonWidth - udrlInset, udrlHidnButton);

        //帮助
        UiUtil.setFrame(0, 0, columnWidth, viewTxtHeight, helpText);
        // Centres one button in a column: (919.5 - 317.52) / 2 = 300.99.
        float centreX = (columnWidth - buttonWidth) / 2.0F;
        UiUtil.setFrame(centreX, viewTxtHeight + rowY, buttonWidth, viewTxtHeight, helpButton);

        //升级
        UiUtil.setFrame(0, 0, columnWidth, viewTxtHeight, upgradeText);
        UiUtil.setFrame(centreX, viewTxtHeight + rowY, buttonWidth, viewTxtHeight, upgradeButton);

        //语言
        float languageX = (columnWidth + padX + columnWidth - buttonWidth * 3 - padX * 2) / 2;
        UiUtil.setFrame(0, 0, columnWidth + padX + columnWidth, viewTxtHeight, languageText);
        // The language panel is 3 rows plus 2 pads tall (394.2); the button row is centred in it
        // at (394.2 - 113.4) / 2 = 140.4.
        float languageY = ((viewTxtHeight * 3F + padY * 2F) - viewTxtHeight) / 2;
        UiUtil.setFrame(languageX, languageY, buttonWidth, viewTxtHeight, languageZhButton);
        UiUtil.setFrame(languageX + buttonWidth + padX, languageY, buttonWidth, viewTxtHeight, languageEnButton);
        UiUtil.setFrame(languageX + buttonWidth + padX + buttonWidth + padX, languageY, buttonWidth, viewTxtHeight, languageJpButton);
        // wifi
        UiUtil.setFrame(0, 0, columnWidth / 2F, buttonWidth, wifiText);
        // The WiFi row is centred in its panel. The input spans three button widths after the
        // half-column label, and the button follows after another padX.
        float wifiY = (buttonWidth - viewTxtHeight) / 2.0F;
        UiUtil.setFrame(columnWidth / 2F + padX, wifiY, buttonWidth * 3f, viewTxtHeight, wifiInput);
        UiUtil.setFrame(columnWidth / 2F + buttonWidth * 3F + padX + padX, wifiY, buttonWidth, viewTxtHeight, wifiButton);

        ctrlModeText.setPadding((int) padX, 0, 0, 0);

        // Text sizes are set in raw pixels so they scale with the computed frames: labels use 0.55
        // of the row height (62.37 px), buttons use 0.35 (39.69 px).
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSizeHeight * 0.55F);

        ctrlModeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.55F);
        languageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.55F);
        udrlText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.55F);
        helpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.55F);
        upgradeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.55F);
        wifiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.55F);

        wifiButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.35F);
        ctrlModeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.35F);
        ctrlModeRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.35F);
        helpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.35F);
        upgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.35F);

        languageZhButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.35F);
        languageEnButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.35F);
        languageJpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewTxtHeight * 0.35F);

        // The corner radius is a quarter of the row height (28.35 px). Panels get 0xFF444444 and
        // buttons the darker 0xFF2B2B2B.
        final float viewRadius = viewTxtHeight / 4.0F;
        final int padd = 0;

        UiUtil.setRoundBackground(0XFF444444, padd, padd, viewRadius, ctrlView);
        UiUtil.setRoundBackground(0XFF444444, padd, padd, viewRadius, udrlView);
        UiUtil.setRoundBackground(0XFF444444, padd, padd, viewRadius, languageView);
        UiUtil.setRoundBackground(0XFF444444, padd, padd, viewRadius, helpView);
        UiUtil.setRoundBackground(0XFF444444, padd, padd, viewRadius, upgradeView);
        UiUtil.setRoundBackground(0XFF2B2B2B, padd, padd, viewRadius, ctrlModeLeft);
        UiUtil.setRoundBackground(0XFF2B2B2B, padd, padd, viewRadius, ctrlModeRight);
        UiUtil.setRoundBackground(0XFF2B2B2B, padd, padd, viewRadius, helpButton);
        UiUtil.setRoundBackground(0XFF2B2B2B, padd, padd, viewRadius, wifiButton);
        UiUtil.setRoundBackground(0XFF2B2B2B, padd, padd, viewRadius, upgradeButton);
        UiUtil.setRoundBackground(0XFF2B2B2B, padd, padd, viewRadius, languageZhButton);
        UiUtil.setRoundBackground(0XFF2B2B2B, padd, padd, viewRadius, languageEnButton);
        UiUtil.setRoundBackground(0XFF2B2B2B, padd, padd, viewRadius, languageJpButton);
    }

    /** The device manager outlives this screen, so it stops reporting the upgrade here. */
    @Override
    protected void onDestroy() {
        // Cleared only while it still points here, so a listener another screen registered later
        // is kept.
        if (deviceManager.upgradeListener == this) {
            deviceManager.upgradeListener = null;
        }
        super.onDestroy();
    }

    /**
     * While the overlay is visible, Back cancels the upgrade instead of leaving. The listener is
     * cleared before stopUpgrade so the manager holds no reference to this screen, then the
     * overlay is hidden.
     */
    @Override
    public void onBackPressed() {
        if(this.upgradeProgress.getVisibility() == View.VISIBLE) {
            deviceManager.upgradeListener = null;
            deviceManager.stopUpgrade();
            this.upgradeProgress.setVisibility(View.GONE);
        } else {
            this.finish();
        }
    }

    /**
     * Compares identity with the two UDRL buttons; the show button stores false and the hidn
     * button stores true, matching updateUdrlModeButtons.
     */
    @Override
    public void onBtnClick(lxVTextBtn ui) {
        if(ui == this.udrlShowButton) {
            //切换到UDRL方式
            updateUdrlModeButtons(false);
            PrefsUtil.put(SetActivity.this, "UserDataUdrlMode", false);
        } else if(ui == this.udrlHidnButton) {
            //切换到RELT方式
            updateUdrlModeButtons(true);
            PrefsUtil.put(SetActivity.this, "UserDataUdrlMode", true);
        }
    }
}
