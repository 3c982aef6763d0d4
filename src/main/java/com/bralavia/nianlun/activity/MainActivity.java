/*
 * Runs the home screen of a word-study app. It reads the chosen book's latest RecordRound and its
 * ResourceWord counts from the local Sugar ORM database to fill the round rings, the
 * remaining-word counters, a time estimate and today's study-time bar, and it sends the study
 * button either to CardActivity or to a review-mode chooser. initializeData starts a gift-shake
 * timer for logged-out users and makes a general-pull request; the reply can show notices, patch
 * word rows and rebuild the per-book mirror table, or offer an app update that is downloaded and
 * signer-checked before install. getData and uploadRecords run on each onResume. The fields
 * book_id, record_round, totalNum, geted, mDialog and animateTimer are shared between these paths
 * and their callbacks.
 */
package com.bralavia.nianlun.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseActivity;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.base.UrlParams;
import com.bralavia.nianlun.db.RecordRound;
import com.bralavia.nianlun.db.RecordWord;
import com.bralavia.nianlun.db.ResourceWord;
import com.bralavia.nianlun.dialog.BottomDialog;
import com.bralavia.nianlun.dialog.CenterDialog;
import com.bralavia.nianlun.model.BaseResponseModel;
import com.bralavia.nianlun.model.IndexGeneralPullModel;
import com.bralavia.nianlun.model.WordModel;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.UIUtils;
import com.bralavia.nianlun.utils.UserManager;
import com.bralavia.nianlun.view.DialogTipView;
import com.bralavia.nianlun.view.IndexGuideView;
import com.bralavia.nianlun.view.NoticeView;
import com.bralavia.nianlun.view.ReviewModeView;
import com.bralavia.nianlun.view.UpdateView;
import com.bralavia.nianlun.widget.AnnualRingView;
import com.bralavia.nianlun.widget.RoundProgressBar;
import com.orm.SugarRecord;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.DownloadResponseHandler;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {


    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press always lands in the toast branch.
     */
    private long exitTime = 0;

    /**
     * The Intent carries no extras, so MainActivity rebuilds all of its state from preferences and
     * the database.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, MainActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    /**
     * Runs on first show and again on each return from the activities this screen opens, so
     * counts, book name and login state are re-read every time. Records are uploaded only for a
     * logged-in user.
     */
    protected void onResume() {
        super.onResume();
        getData();
        if (UserManager.getInstance().getIsLogin()) {
            uploadRecords();
        }
    }

    @Override
    protected void onDestroy() {

        // Cancels the gift-shake Timer so its thread stops posting messages to the Handler of a
        // destroyed activity.
        if(animateTimer != null){
            animateTimer.cancel();
            animateTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Double press to exit. The first back press shows a toast and stamps exitTime. A second
        // press within 2000 ms finishes the activity and ends the process with System.exit(0). For
        // example, presses at t and t+1500 exit, while presses at t and t+2500 just show the toast
        // twice.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
                        .show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            // Returning true consumes every back key-down, so the superclass onKeyDown never sees
            // it.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    private TextView mNum;
    private TextView mStudy;
    private TextView mUnLearn;
    private TextView mUnReview;
    private TextView mGeted;

    private AnnualRingView mRoundBar;
    private RoundProgressBar mRingBar;

    private ImageView mLogin;
    private TextView mLoginCoin;

    private TextView mTime;
    private TextView mTimeTotal;
    private ProgressBar mTimePro;
    /**
     * Today's accumulated study time in milliseconds, read in getData from a preference key built
     * per day.
     */
    private Long mStudyTime;

    /**
     * Latest round (highest round_num) of the current book. initializeData and getData refresh it,
     * and the study-button listener and the animation callbacks read it later, so they see
     * whatever getData loaded last.
     */
    private RecordRound record_round;

    private IndexGuideView indexGuideView;

    /**
     * Reply of the general pull. The update dialog's listeners read its version fields after
     * onSuccess has already returned.
     */
    private IndexGeneralPullModel indexModel;

    /**
     * Number of the book's words with is_handled = 1. Together with totalNum (all words of the
     * book) it gives the unlearned count totalNum - geted, which feeds the labels, the time
     * estimate and the review-mode choices.
     */
    private int geted;
    private int totalNum;

    private TextView mUnlearnTime;

    /**
     * Single slot for whichever bottom dialog is current: the update prompt, the review-mode
     * chooser or the all-learned tip. Each new dialog overwrites it, and the listeners dismiss
     * through it.
     */
    private BottomDialog mDialog;
    /**
     * Repeat period of the gift shake in milliseconds. The first shake comes after a separate
     * fixed delay of 5000 ms.
     */
    private static final int GIFT_SHAKE_ANIMATE_TIME = 20000;

    protected void initializeView() {
        mNum = (TextView) findViewById(R.id.activity_main_round_num);
        mStudy = (TextView) findViewById(R.id.activity_main_study);
        mUnLearn = (TextView) findViewById(R.id.activity_main_unLearn);
        mUnReview = (TextView) findViewById(R.id.activity_main_unreview);
        mGeted = (TextView) findViewById(R.id.activity_main_geted);
        mRoundBar = (AnnualRingView) findViewById(R.id.activity_main_round_bar);
        mRingBar = (RoundProgressBar) findViewById(R.id.activity_main_ring_bar);

        mLogin = (ImageView) findViewById(R.id.activity_main_login);
        mLoginCoin = (TextView) findViewById(R.id.activity_main_login_coin);

        mTime = (TextView) findViewById(R.id.activity_main_time_current);
        mTimeTotal = (TextView) findViewById(R.id.activity_main_time_total);
        mTimePro = (ProgressBar) findViewById(R.id.activity_main_time_progress_bar);
        // The bar starts from MAIN_TIME_PROGRESSBAR, which getData stores in seconds.
        // upTimeProgress therefore animates from the last stored value rather than from zero.
        mTimePro.setProgress(PreferenceUtil.getPreference(this).getInteger(Constans.MAIN_TIME_PROGRESSBAR));

        indexGuideView = (IndexGuideView) findViewById(R.id.activity_main_guideview);
        mUnlearnTime = (TextView) findViewById(R.id.activity_main_unreview_time);
    }

    /**
     * Book chosen in preferences under BOOK_ID. It is concatenated into the mirror table name, and
     * an empty value makes getData open BookActivity.
     */
    private String book_id;
    /**
     * Created only while the user is logged out. getData cancels and clears it once it detects a
     * login, and onDestroy does the same.
     */
    private Timer animateTimer;
    protected void initializeData() {

        // Only logged-out users get the shaking login icon; its click opens LoginActivity, as
        // wired in getData.
        if(!UserManager.getInstance().getIsLogin()){
            animateTimer = new Timer();


            // The no-argument Handler binds to the Looper of the thread running initializeData.
            // TimerTask.run executes on the Timer's own thread, so it sends what = 1 here instead
            // of touching mLogin directly.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:

                            Animation shakeAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_gift_shake);
                            mLogin.startAnimation(shakeAnimation);
                            break;
                    }

                    super.handleMessage(msg);
                }
            };

            TimerTask task = new TimerTask() {
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };

            // First shake after 5000 ms, then one every 20000 ms until the timer is cancelled.
            animateTimer.schedule(task, 5000, GIFT_SHAKE_ANIMATE_TIME);
        }

        // Tapping the guide overlay hides it and sets INDEX_GUIDE. From then on every visibility
        // check in the pull callbacks keeps the guide hidden.
        indexGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indexGuideView.setVisibility(View.GONE);
                PreferenceUtil.getPreference(MainActivity.this).put(Constans.INDEX_GUIDE,true);
            }
        });

        book_id = PreferenceUtil.getPreference(this).getString(Constans.BOOK_ID);
        if (!TextUtils.isEmpty(book_id)) {
            // Restores the rings before the network call. Only the most recent round of the book
            // (round_num desc limit 1) is read.
            List<RecordRound> record_rounds = RecordRound.find(RecordRound.class, "book_id = ? order by round_num desc limit 1", book_id);

            if (record_rounds != null && record_rounds.size() > 0) {
                record_round = record_rounds.get(0);
                // A round whose farthest_index has reached total_num counts as complete, so all
                // round_num rings are drawn. Otherwise only the round_num - 1 finished rings are
                // drawn; for example, round 3 at index 80 of 120 draws 2 rings.
                if (record_round.farthest_index >= record_round.total_num){
                    mRoundBar.setRoundNum(record_round.round_num);
                }else {
                    mRoundBar.setRoundNum(record_round.round_num - 1);
                }

                // Percent of the current round reached, as an int. farthest_index 30 of total_num
                // 120 gives 30 / 120 * 100 = 25. The float cast is needed because integer division
                // would give 0 for anything below 100%.
                mRingBar.setProgress((int)((float)record_round.farthest_index / record_round.total_num * 100));
            }
        }

        // The request carries book_id plus last_ts. last_ts is the ts saved from the previous
        // successful pull, or the current time in milliseconds when none has been saved yet.
        UrlParams urlParams = new UrlParams();
        urlParams.add("book_id",book_id);
        if(!TextUtils.isEmpty(PreferenceUtil.getPreference(this).getString(Constans.GENERAL_PULL_TS))){
            urlParams.add("last_ts",PreferenceUtil.getPreference(this).getString(Constans.GENERAL_PULL_TS));
        }else {
            urlParams.add("last_ts",""+System.currentTimeMillis());
        }
        Map<String, String> params = urlParams.getUrlParams();

        HttpResponse.get().post(Constans.INDEX_GENERAL_PULL, params, new GsonResponseHandler<IndexGeneralPullModel>() {
            @Override
            public void onSuccess(int statusCode, IndexGeneralPullModel response) {

                indexModel = response;
                // When there are notices, the guide overlay's visibility is decided only after the
                // notice dialog closes. Without notices it is decided at once.
                if(indexModel.notice != null && indexModel.notice.size()> 0){

                    NoticeView noticeView = new NoticeView(MainActivity.this,indexModel.notice);
                    CenterDialog centerDialog = new CenterDialog(MainActivity.this, noticeView);
                    centerDialog.setDismissListener(new CenterDialog.Listener() {
                        @Override
                        public void onDismiss() {
                            if(!PreferenceUtil.getPreference(MainActivity.this).getBoolean(Constans.INDEX_GUIDE)){
                                indexGuideView.setVisibility(View.VISIBLE);
                            }else {
                                indexGuideView.setVisibility(View.GONE);
                            }
                        }
                    });
                    centerDialog.show();
                    noticeView.setOnViewClickListener(new NoticeView.Listener() {
                        @Override
                        public void onClick() {

                        }
                    });

                }else {
                    if(!PreferenceUtil.getPreference(MainActivity.this).getBoolean(Constans.INDEX_GUIDE)){
                        indexGuideView.setVisibility(View.VISIBLE);
                    }else {
                        indexGuideView.setVisibility(View.GONE);
                    }
                }

                // Applies server word corrections to every local ResourceWord row with the same
                // word_id. It then rebuilds the book's mirror table from resource_word so the
                // mirror carries the corrected text. The rebuild runs once for each corrected word
                // that has local rows.
                if(indexModel.word_correct != null && indexModel.word_correct.size() > 0){
                    for(WordModel wordModel : indexModel.word_correct){
                        List<ResourceWord> words = ResourceWord.findWithQuery(ResourceWord.class,"select * from resource_word where word_id = ? ",wordModel.id);
                        if(words != null && words.size() > 0){
                            for(ResourceWord word : words){
                                word.word = wordModel.word;
                                word.trans = wordModel.trans;
                                word.pron = wordModel.pron;
                                word.examples = wordModel.examples;
                                word.sound = wordModel.sound;
                                word.update();
                            }
                            String db_name = "resource_word_mirror_" + book_id;
                            // Dropping the table first lets CREATE TABLE ... AS SELECT succeed on
                            // repeat runs. The new table copies all resource_word rows of this
                            // book.
                            SugarRecord.executeQuery("drop table if exists " + db_name);
                            SugarRecord.executeQuery("create table " + db_name + " as select * from resource_word where book_id= ? " , book_id);
                        }
                    }
                }

                if(indexModel.version != null){
                    String current_version_name = Constans.APP_VERSION_NAME;
                    // versionCompare returns 1 only when the server version is strictly newer. For
                    // example, server 1.10 against local 1.9 compares 10 with 9 and returns 1.
                    // Equal or older versions show no prompt.
                    if(versionCompare(indexModel.version.version, current_version_name) == 1){

                        // The user chose to ignore this exact version earlier, see onCancleClick.
                        // Returning here also skips saving the pull ts below.
                        if(PreferenceUtil.getPreference(activity).getBoolean("appversion"+indexModel.version.version)){
                            return;
                        }

                        // Hides the guide while the update dialog is up. Every path that closes
                        // the dialog re-evaluates the guide against INDEX_GUIDE.
                        indexGuideView.setVisibility(View.GONE);
                        final UpdateView tipView = new UpdateView(MainActivity.this, indexModel.version.message, "立即升级", "忽略");
                        // When is_force is "1", setNoCancle removes the view's ignore option, so
                        // the dialog offers only the upgrade. Both branches build the dialog with
                        // the same false flag.
                        if ("1".equals(indexModel.version.is_force)) {
                            mDialog = new BottomDialog(MainActivity.this, tipView, false);
                            tipView.setNoCancle();
                        } else {
                            mDialog = new BottomDialog(MainActivity.this, tipView, false);
                        }
                        mDialog.show();
                        tipView.setOnConfirmClickListener(new UpdateView.Listener() {
                            @Override
                            public void onConfirmClick() {

                                UIUtils.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Downloads to nianlunapp.apk under the external storage
                                        // root. onProgress updates the dialog's bar while the
                                        // download runs.
                                        HttpResponse.get().download(indexModel.version.url, Environment.getExternalStorageDirectory().getAbsolutePath(), "/nianlunapp.apk", new DownloadResponseHandler() {
                                            @Override
                                            public void onFinish(File download_file) {

                                                // The APK is installed only if the downloaded
                                                // archive passes hasSameSigner. Otherwise the file
                                                // is deleted, a failure toast is shown, the dialog
                                                // closes and the guide is re-evaluated, the same as
                                                // in onFailure.
                                                if(download_file.exists()){
                                                    if(!hasSameSigner(download_file)){
                                                        download_file.delete();
                                                        Toast.makeText(activity,"下载失败",Toast.LENGTH_SHORT).show();
                                                        mDialog.dismiss();
                                                        if(!PreferenceUtil.getPreference(MainActivity.this).getBoolean(Constans.INDEX_GUIDE)){
                                                            indexGuideView.setVisibility(View.VISIBLE);
                                                        }else {
                                                            indexGuideView.setVisibility(View.GONE);
                                                        }
                                                        return;
                                                    }
                                                    mDialog.dismiss();
                                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                                    String filePath = download_file.getPath();
                                                    i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                                                    MainActivity.this.startActivity(i);
                                                    mDialog.dismiss();
                                                    if(!PreferenceUtil.getPreference(MainActivity.this).getBoolean(Constans.INDEX_GUIDE)){
                                                        indexGuideView.setVisibility(View.VISIBLE);
                                                    }else {
                                                        indexGuideView.setVisibility(View.GONE);
                                                    }

                                                }
                                            }

                                            @Override
                                            public void onProgress(long currentBytes, long totalBytes) {

                                                // Turns bytes into a whole percent. For 512 of 1024
                                                // bytes the ratio is 0.5, Math.round(5000) returns
                                                // the int 5000, and integer division by 100 gives
                                                // 50.
                                                float preProgress = (float) currentBytes / totalBytes;
                                                float num = Math.round(preProgress * 10000) / 100;
                                                tipView.setProgress((int)num);
                                            }

                                            @Override
                                            public void onFailure(String error_msg) {
                                                Toast.makeText(activity,"下载失败",Toast.LENGTH_SHORT).show();
                                                mDialog.dismiss();

                                                if(!PreferenceUtil.getPreference(MainActivity.this).getBoolean(Constans.INDEX_GUIDE)){
                                                    indexGuideView.setVisibility(View.VISIBLE);
                                                }else {
                                                    indexGuideView.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onCancleClick() {
                                mDialog.dismiss();
                                if(!PreferenceUtil.getPreference(MainActivity.this).getBoolean(Constans.INDEX_GUIDE)){
                                    indexGuideView.setVisibility(View.VISIBLE);
                                }else {
                                    indexGuideView.setVisibility(View.GONE);
                                }
                                // Stores the declined version under "appversion" + version, so
                                // later pulls skip the prompt for that exact version. A newer
                                // version has a different key and prompts again.
                                PreferenceUtil.getPreference(activity).put("appversion"+indexModel.version.version,true);
                            }
                        });
                    }
                }

                // An empty ts keeps the previously saved value, so the next request reuses it, or
                // uses the current time if nothing was ever saved.
                if(!TextUtils.isEmpty(indexModel.ts)){
                    PreferenceUtil.getPreference(MainActivity.this).put(Constans.GENERAL_PULL_TS,indexModel.ts);
                }

            }

            @Override
            public void onFailure(int statusCode, String error_msg) {

                // A failed pull shows no notices or update and only settles the guide overlay.
                if(!PreferenceUtil.getPreference(MainActivity.this).getBoolean(Constans.INDEX_GUIDE)){
                    indexGuideView.setVisibility(View.VISIBLE);
                }else {
                    indexGuideView.setVisibility(View.GONE);
                }
            }
        });

    }

    private void getData() {

        // Reloads the rings when BOOK_ID is read again while a book_id is already cached. Unlike
        // initializeData, a round counts as complete here only if its end_ts is also set.
        if (!TextUtils.isEmpty(book_id) && book_id != PreferenceUtil.getPreference(this).getString(Constans.BOOK_ID)) {
            book_id = PreferenceUtil.getPreference(this).getString(Constans.BOOK_ID);
            List<RecordRound> record_rounds = RecordRound.find(RecordRound.class, "book_id = ? order by round_num desc limit 1", book_id);

            if (record_rounds != null && record_rounds.size() > 0) {
                record_round = record_rounds.get(0);
                if (record_round.farthest_index >= record_round.total_num && !TextUtils.isEmpty(record_round.end_ts)){
                    mRoundBar.setRoundNum(record_round.round_num );
                }else {
                    mRoundBar.setRoundNum(record_round.round_num - 1);
                }

                mRingBar.setProgress((int)((float)record_round.farthest_index / record_round.total_num * 100));
            }
        }

        // Re-reads BOOK_ID every time. The toolbar title comes from BOOK_NAME, and the toolbar's
        // settings button opens SettingActivity.
        book_id = PreferenceUtil.getPreference(this).getString(Constans.BOOK_ID);
        initToolBarRightImg(PreferenceUtil.getPreference(this).getString(Constans.BOOK_NAME), R.mipmap.ico_setting_n, R.mipmap.ico_setting_p, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoActivity(SettingActivity.class);
            }
        });

        // Logged in: the coin count is shown, the icon click does nothing and the gift-shake timer
        // is stopped. Logged out: the icon opens LoginActivity.
        if (UserManager.getInstance().getIsLogin()) {
            mLogin.setImageResource(R.mipmap.ico_homepage_logon);
            mLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            mLoginCoin.setVisibility(View.VISIBLE);
            mLoginCoin.setText(UserManager.getInstance().getUserCoin());

            if(animateTimer != null){
                animateTimer.cancel();
                animateTimer = null;
            }

        } else {
            mLogin.setImageResource(R.mipmap.ico_homepage_logout);
            mLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoActivity(LoginActivity.class);
                }
            });
        }

        Calendar now = Calendar.getInstance();
        // The preference key is MAIN_TIME_EVERYDAY followed by year, month and day, concatenated
        // without separators. Calendar.MONTH is zero-based, hence the + 1.
        mStudyTime = PreferenceUtil.getPreference(this).getLong(Constans.MAIN_TIME_EVERYDAY + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.DATE));

        if (mStudyTime > 0) {

            // Between 15 and 165 minutes, the minute label is placed along the bar by LinearLayout
            // weights that sum to 10800 (180 minutes in seconds). For 30 minutes, t = 1800, mTime
            // gets weight 2000, mTimeTotal gets 8800 and the text is "30'". At 165 minutes the
            // remaining weight is still 700. Outside this range the label is blank.
            if (mStudyTime >= 15 * 60 * 1000 && mStudyTime <= 165 * 60 * 1000) {
                int t = (int) (mStudyTime / 1000);

                LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mTimeTotal.getLayoutParams();
                ll.weight = 180 * 60 - t - 200;
                mTimeTotal.setLayoutParams(ll);

                LinearLayout.LayoutParams lt = (LinearLayout.LayoutParams) mTime.getLayoutParams();
                lt.weight = t + 200;
                mTime.setLayoutParams(lt);
                mTime.setText(t / 60 + "'");

            } else {
                mTime.setText("");
            }

            // Animates the bar to today's seconds and stores that value, so initializeView starts
            // the bar there next time.
            upTimeProgress((int) (mStudyTime / 1000));

            PreferenceUtil.getPreference(this).put(Constans.MAIN_TIME_PROGRESSBAR, (int) (mStudyTime / 1000));
        } else {
            mTimePro.setProgress(0);
        }

        if (!TextUtils.isEmpty(book_id)) {
            List<RecordRound> record_rounds = RecordRound.find(RecordRound.class, "book_id = ? order by round_num desc limit 1", book_id);

            if (record_rounds != null && record_rounds.size() > 0) {
                record_round = record_rounds.get(0);
                mNum.setText(record_round.round_num+"");
                // geted counts rows with is_handled = 1, and totalNum counts all rows of the book.
                // mUnReview instead shows what is left of the current round, total_num -
                // farthest_index.
                geted = (int)ResourceWord.count(ResourceWord.class,"book_id = ? and is_handled = 1",new String[]{book_id});
                totalNum = (int)ResourceWord.count(ResourceWord.class,"book_id = ? ",new String[]{book_id});
                mUnReview.setText(formatNumber(record_round.total_num - record_round.farthest_index));
                mUnLearn.setText(formatNumber(totalNum - geted));
                mGeted.setText(formatNumber(geted));
                // If the round is complete and mRoundBar.getRoundNumD() already equals round_num,
                // the small ring restarts at 0. Otherwise it animates to the round's percent, and
                // upProgress may then play the grow-into-a-ring animation.
                if (record_round.farthest_index >= record_round.total_num && mRoundBar.getRoundNumD() == record_round.round_num){
                    mRingBar.setProgress(0);
                }else {
                    upProgress((int)((float)record_round.farthest_index / record_round.total_num * 100));
                }
                mUnlearnTime.setText("");
                // Estimate = average time per recorded word in this round × words still unlearned.
                // Example: round_time 600000 ms over 100 RecordWord rows is 6000 ms each; 50
                // unlearned words give 300000 ms. That is over one minute but not over one hour,
                // so it shows 300000 / 60000 + 1 = 6 minutes. Hours are capped at "99+". With no
                // records this round, the label stays cleared.
                float num = RecordWord.count(RecordWord.class, "book_id = ? and round_num = ?", new String[]{book_id, record_round.round_num + ""});
                if(num > 0) {
                    float unLearnTime = record_round.round_time / num * (totalNum - geted);
                    String needTime = "";
                    if (unLearnTime / (60f * 60f * 1000f) > 1) {
                        // The (int) cast applies to unLearnTime before the division, so the
                        // quotient truncates and + 1 rounds up to the next whole unit. Under one
                        // second no branch matches and needTime stays empty.
                        int hours = (int) unLearnTime / (60 * 60 * 1000) + 1;
                        needTime += (hours > 99 ? "99+" : hours+"小时");
                    } else if (unLearnTime / (60f  * 1000f) > 1) {
                        int min = (int) unLearnTime / (60 * 1000) + 1;
                        needTime += min + "分钟";
                    } else if (unLearnTime / (1000f) > 1) {
                        int sec = (int) unLearnTime / (1000) + 1;
                        needTime += sec + "秒";
                    }

                    mUnlearnTime.setText("预计" + needTime + "完成");
                }

                // The start label is used for a fresh first round and for a finished round (end_ts
                // set), and both clear the estimate. Any other state is a round in progress and is
                // labelled continue.
                if(record_round.round_num == 1 && record_round.farthest_index == 0){
                    mStudy.setText("开始");
                    mUnlearnTime.setText("");
                }else if(!TextUtils.isEmpty(record_round.end_ts)){
                    mStudy.setText("开始");
                    mUnlearnTime.setText("");
                }else {
                    mStudy.setText("继续");
                }


            }

            // Re-enabled on every refresh because each click disables it to stop double taps. Only
            // the review-dialog paths turn it back on themselves, so after opening CardActivity
            // the button stays off until the next onResume.
            mStudy.setClickable(true);

            mStudy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStudy.setClickable(false);
                    // record_round is read at click time. A round without end_ts is still in
                    // progress and continues in CardActivity; a finished round opens the
                    // review-mode chooser.
                    if (TextUtils.isEmpty(record_round.end_ts)) {
                        CardActivity.start(MainActivity.this);
                    } else {
                        final ReviewModeView reviewModeView = new ReviewModeView(MainActivity.this,record_round.round_num,totalNum,geted);
                        reviewModeView.setOnViewClickListener(new ReviewModeView.OnViewClickListener() {
                            @Override
                            public void onClickTotal() {

                                if(mDialog != null){
                                    mDialog.dismiss();
                                }

                                // Review all: saves round round_num + 1 covering totalNum words,
                                // with a third argument of 0. It then copies every word of the
                                // book into the mirror table before starting CardActivity.
                                RecordRound round = new RecordRound(book_id, record_round.round_num + 1, 0, totalNum);
                                round.save();
                                String db_name = "resource_word_mirror_" + book_id;
                                SugarRecord.executeQuery("drop table if exists " + db_name);
                                SugarRecord.executeQuery("create table " + db_name + " as select * from resource_word where book_id= ? " , book_id);
                                CardActivity.start(MainActivity.this);
                                mStudy.setClickable(true);
                            }

                            @Override
                            public void onClickUnLearn() {

                                if(mDialog != null){
                                    mDialog.dismiss();
                                }

                                // Review unlearned: runs only when some words remain unhandled.
                                // The new round covers totalNum - geted words with a third
                                // argument of 1, and the mirror holds only rows with is_handled =
                                // 0. When no words are left, a tip dialog replaces mDialog
                                // instead.
                                if ((totalNum - geted) > 0) {
                                    RecordRound round = new RecordRound(book_id, record_round.round_num + 1, 1, totalNum - geted);
                                    round.save();
                                    String db_name = "resource_word_mirror_" + book_id;
                                    SugarRecord.executeQuery("drop table if exists " + db_name);
                                    SugarRecord.executeQuery("create table " + db_name + " as select * from resource_word where book_id= ? and is_handled = 0" , book_id);
                                    CardActivity.start(MainActivity.this);

                                }else {

                                    final DialogTipView tipView = new DialogTipView(MainActivity.this,"恭喜你，你已经掌握了所有单词");
                                    mDialog = new BottomDialog(MainActivity.this, tipView, true);
                                    mDialog.show();
                                    tipView.setOnConfirmClickListener(new DialogTipView.Listener() {
                                        @Override
                                        public void onClick(View v) {
                                            mDialog.dismiss();
                                        }
                                    });
                                }

                                mStudy.setClickable(true);
                            }
                        });


                        // The dismiss listener restores clickability however the chooser closes,
                        // including the mDialog.dismiss() calls in the two choices.
                        mDialog= new BottomDialog(MainActivity.this,reviewModeView,true);
                        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                mStudy.setClickable(true);
                            }
                        });
                        mDialog.show();
                    }
                }
            });
        } else {
            // Without a chosen book, no counters are filled and BookActivity is opened.
            gotoActivity(BookActivity.class, true);
        }
    }


    private void upTimeProgress(final int progress) {
        // Animates the time bar over 2000 ms from its current progress to the given seconds. Since
        // the bar starts from the stored value, an unchanged day shows no movement.
        int nowPro = mTimePro.getProgress();
        ValueAnimator va = ValueAnimator.ofInt(nowPro, progress);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int p = (Integer) valueAnimator.getAnimatedValue();
                mTimePro.setProgress(p);
            }
        });
        va.setDuration(2000);
        va.start();
    }

    private void upProgress(final int progress) {
        // Animates the small ring from its current percent to the target over 1000 ms, after a 300
        // ms delay.
        int nowPro = mRingBar.getProgress();
        ValueAnimator va = ValueAnimator.ofInt(nowPro, progress);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int p = (Integer) valueAnimator.getAnimatedValue();
                mRingBar.setProgress(p);
            }
        });
        va.setDuration(1000);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // getMoreRound runs only when all of these hold: the ring reached its max, the
                // round is finished, and the big bar shows either round_num - 1 rings or 10, the
                // cap used in getMoreRound.
                if (progress == mRingBar.getMax() && !TextUtils.isEmpty(record_round.end_ts) && (mRoundBar.getRoundNum() == record_round.round_num - 1 || mRoundBar.getRoundNum() == 10)) {
                    getMoreRound();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.setStartDelay(300);
        va.start();
    }


    private void getMoreRound() {
        mRingBar.setProgress(100);
        // Grows the small ring from its current width to the width of ring min(round_num, 10) plus
        // 5 dp. Width and height are set together on each frame so the ring stays circular.
        ValueAnimator va = ValueAnimator.ofInt(mRingBar.getWidth(), mRoundBar.getRoundWidth(record_round.round_num < 10 ? record_round.round_num:10) + UIUtils.dip2px(5));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int w = (Integer) valueAnimator.getAnimatedValue();
                mRingBar.getLayoutParams().width = w;
                mRingBar.getLayoutParams().height = w;
                mRingBar.requestLayout();

            }
        });

        // The duration is 5 ms per pixel of growth, so 100 px takes 500 ms. Here the target width
        // is measured for round_num without the cap of 10.
        va.setDuration((mRoundBar.getRoundWidth(record_round.round_num) + UIUtils.dip2px(5) - mRingBar.getWidth()) * 5);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end, the big bar takes over the new ring, and the small ring goes back to
                // 70 dp and 0 progress for the next round.
                mRoundBar.setRoundNum(record_round.round_num);
                mRingBar.getLayoutParams().width = UIUtils.dip2px(70);
                mRingBar.getLayoutParams().height = UIUtils.dip2px(70);
                mRingBar.requestLayout();
                mRingBar.setProgress(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    /**
     * Accepts the APK only if all of these hold: its archive info parses, it carries signatures,
     * its package name equals this app's, and its signature array equals the installed app's
     * element by element in the same order. A missing piece or a NameNotFoundException gives
     * false.
     */
    private boolean hasSameSigner(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Groups thousands with DecimalFormat "#,###", using the default locale's separator. For
     * example, 12345 gives "12,345", 0 gives "0" and -1500 gives "-1,500".
     */
    public static String formatNumber(int num) {
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(num);
    }


    /**
     * Sends at most 500 unsent RecordWord rows and 500 unsent RecordRound rows, lowest id first,
     * as JSON strings under records and rounds. Nothing is sent when both lists are empty. Rows
     * are flagged is_uploaded = 1 only after onSuccess, so a failed upload leaves them for the
     * next onResume, and a larger backlog drains 500 per resume.
     */
    private void uploadRecords() {

        final UrlParams urlParams = new UrlParams();
        final List<RecordWord> recordWordList = RecordWord.findWithQuery(RecordWord.class, "select * from record_word where is_uploaded = 0 order by id asc limit 500");
        final List<RecordRound> recordRoundList = RecordRound.findWithQuery(RecordRound.class, "select * from record_round where is_uploaded = 0 order by id asc limit 500");
        if (recordWordList != null && recordWordList.size() > 0) {
            urlParams.add("records", JSON.toJSONString(recordWordList));
        }

        if(recordRoundList != null && recordRoundList.size() > 0){
            urlParams.add("rounds",JSON.toJSONString(recordRoundList));
        }

        if (recordWordList.size() < 1 && recordRoundList.size() < 1) {
            return;
        }
        Map<String, String> params = urlParams.getUrlParams();
        if ((recordWordList != null && recordWordList.size() > 0) || (recordRoundList != null && recordRoundList.size() > 0)) {
            HttpResponse.get().post(Constans.UPLOAD_RECORDS, params, new GsonResponseHandler<BaseResponseModel>() {
                @Override
                public void onSuccess(int statusCode, BaseResponseModel response) {

                    // The flag updates run in a Runnable posted to a Handler bound to the Looper
                    // of the thread that runs onSuccess.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        public void run() {

                            if (recordWordList != null && recordWordList.size() > 0) {
                                for (RecordWord recordWord : recordWordList) {
                                    recordWord.is_uploaded = 1;
                                    recordWord.update();
                                }
                            }

                            if(recordRoundList != null && recordRoundList.size() > 0){
                                for (RecordRound recordRound : recordRoundList) {
                                    recordRound.is_uploaded = 1;
                                    recordRound.update();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, String error_msg) {
                }
            });
        }
    }

    /**
     * @param v1
     * @param v2
     * @return 2：version1<version2
     * 0：version1=version2
     * 1：version1>version2
     */
    private int versionCompare(String v1, String v2) {
        // split takes a regex, so the dot is escaped; "1.10.2" splits into 1, 10 and 2.
        String[] vals1 = v1.split("\\.");
        String[] vals2 = v2.split("\\.");
        int length = Math.min(vals1.length, vals2.length);
        // compare numerically up to the length of the shorter version string
        for (int i = 0; i < length; i++) {
            // Integer.valueOf throws NumberFormatException for a non-numeric segment such as "2a".
            int diff = Integer.valueOf(vals1[i]) - Integer.valueOf(vals2[i]);
            if (diff != 0) {
                return diff > 0 ? 1 : 2;
            }
        }
        // the strings are equal or one string is a prefix of the other
        // e.g. "1.2.3" = "1.2.3" or "1.2.3" and "1.2.3.4"
        return 0;
    }

}
