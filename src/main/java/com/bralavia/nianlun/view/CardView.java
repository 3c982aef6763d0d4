/*
 * Shows one vocabulary word as a card with a front and a back container, choosing which one is
 * visible when data is bound. Binding happens in setData, which relies on the views found by
 * initView after onCreate inflates the layout. Tapping either pronunciation area calls playSound,
 * which either downloads the word's audio into a per-book folder and plays it, or plays a copy
 * already stored there. A single MediaPlayer is created on demand and released when a clip ends,
 * and playback state is shown in the speaker icons and reported to an optional SoundListener.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.db.ResourceWord;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.StorageUtil;
import com.bralavia.nianlun.utils.UIUtils;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.DownloadResponseHandler;

import java.io.File;

public class CardView extends BaseView {

    /**
     * Used when the card comes from XML; no word is bound here, and since setData is private only
     * the other constructor fills the card.
     */
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds the word at once, but setData skips all work while mContainer is null, so data appears
     * only if initView has run by the time super(context) returns.
     */
    public CardView(Context context, ResourceWord mWord, boolean showTop) {
        super(context);
        setData(mWord, showTop);
    }

    private LinearLayout mContainer;
    private LinearLayout mBackContainer;
    public BreathLightAnimateView mBreath;
    public BreathLightAnimateView mBackBreath;
    private TextView mWord, mWordBack, mPron, mPronBack, mTranslate, mExamples;
    private RelativeLayout mPronContainer, mPronBackContainer;
    private ImageView mPronImg, mPronBackImg;
    /**
     * Created lazily by playSound and released and set to null on completion, so each finished
     * clip leaves the next call to build a fresh player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Optional receiver of start and stop events; when null, playback still works but no one is
     * told.
     */
    private SoundListener listener;

    public void setListener(SoundListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The views can be looked up only after the layout is set, so initView must follow
        // setContentView.
        setContentView(R.layout.view_card);
        initView();
    }

    private void initView() {
        mContainer = (LinearLayout) findViewById(R.id.view_card_front_container);
        mBackContainer = (LinearLayout) findViewById(R.id.view_card_back_container);
        mWord = (TextView) findViewById(R.id.item_card_word);
        mWordBack = (TextView) findViewById(R.id.item_card_word_back);
        mPron = (TextView) findViewById(R.id.item_card_pron);
        mPronBack = (TextView) findViewById(R.id.item_card_pron_back);
        mTranslate = (TextView) findViewById(R.id.item_card_translate);
        mExamples = (TextView) findViewById(R.id.item_card_examples);
        mBreath = (BreathLightAnimateView) findViewById(R.id.item_card_breath);
        mBackBreath = (BreathLightAnimateView) findViewById(R.id.item_card_breath_back);
        mPronContainer = (RelativeLayout) findViewById(R.id.item_card_pron_container);
        mPronContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mPronBackContainer = (RelativeLayout) findViewById(R.id.item_card_pron_back_container);
        mPronBackContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mPronImg = (ImageView) findViewById(R.id.item_card_pron_img);
        mPronBackImg = (ImageView) findViewById(R.id.item_card_pron_back_img);
        // The back breath view starts hidden and is shown only by startBreath.
        mBackBreath.setVisibility(View.GONE);
    }

    private void setData(final ResourceWord word, boolean showTop) {
        // A null mContainer means initView has not run; the whole bind is then skipped without an
        // error.
        if (mContainer != null) {
            // Each child of both faces is drawn through its own hardware layer, as the
            // pronunciation containers already are in initView.
            for (int i = 0; i < mContainer.getChildCount(); i++) {
                mContainer.getChildAt(i).setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            for (int i = 0; i < mBackContainer.getChildCount(); i++) {
                mBackContainer.getChildAt(i).setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            // showTop true shows the front container and hides the back; false does the reverse.
            if (showTop) {
                mContainer.setVisibility(View.VISIBLE);
                mBackContainer.setVisibility(View.GONE);
            }else{
                mContainer.setVisibility(View.GONE);
                mBackContainer.setVisibility(View.VISIBLE);
            }
            mWord.setText(word.word);
            mWordBack.setText(word.word);
            // Pronunciation text, the asset font and the containers are touched only when pron is
            // non-empty; otherwise the containers keep the layout's visibility. For example, pron
            // apl is shown as [apl] on both faces.
            if (!TextUtils.isEmpty(word.pron)) {
                Typeface mFace = Typeface.createFromAsset(getContext().getAssets(), "DroidSans.ttf");
                mPron.setTypeface(mFace);
                mPronBack.setTypeface(mFace);
                mPronContainer.setVisibility(View.VISIBLE);
                mPronBackContainer.setVisibility(View.VISIBLE);
                mPron.setText("[" + word.pron + "]");
                mPronBack.setText("[" + word.pron + "]");
            }
            mTranslate.setText(word.trans);
            // The span block runs only when the word occurs in the examples (index >= 0); no match
            // leaves the examples uncoloured. The first two conditions always hold once the index
            // is non-negative, so the index test is the one that decides.
            SpannableString ss = new SpannableString(word.examples);
            if (word.examples.length() >= word.examples.indexOf(word.word) + word.word.length()
                    && word.examples.indexOf(word.word) + word.word.length() >= word.examples.indexOf(word.word)
                    && word.examples.indexOf(word.word) >= 0) {
                ss.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.color_444444)), 0, word.examples.indexOf(word.word), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.mainOrangeColor)), word.examples.indexOf(word.word), word.examples.indexOf(word.word) + word.word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(UIUtils.getColor(R.color.color_444444)), word.examples.indexOf(word.word) + word.word.length(), word.examples.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mExamples.setText(ss);
            // Both tap areas play the word captured at bind time, so rebinding is needed to change
            // what is played.
            mPronContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(word);
                }
            });
            mPronBackContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playSound(word);
                }
            });
        }
    }

    /**
     * Playback starts only in the prepared listener below; this method just supplies a data source
     * and calls prepare, from a download or from the local copy.
     */
    public void playSound(final ResourceWord word) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        // The listeners are set again on every call because a player released on completion loses
        // them and is replaced by a new one.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                mPronImg.setImageResource(R.mipmap.ico_pronounce_p);
                mPronBackImg.setImageResource(R.mipmap.ico_pronounce_p);
                if (listener != null) {
                    listener.playSound(true);
                }
                mediaPlayer.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPronImg.setImageResource(R.mipmap.ico_pronounce_n);
                mPronBackImg.setImageResource(R.mipmap.ico_pronounce_n);
                if (listener != null) {
                    listener.playSound(false);
                }

                // The player is stopped, released and nulled so the next playSound creates a new
                // instance instead of reusing a released one.
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });

        // A non-empty sound field marks audio not yet saved. It is downloaded under storage root,
        // book name, sounds, first letter, then the word plus .mp3, so book X and word apple give
        // X/sounds/a/apple.mp3. The word needs at least one character for substring(0, 1).
        if (!TextUtils.isEmpty(word.sound)) {
            HttpResponse.get().download(word.sound, StorageUtil.getStorageFilePath(getContext()),
                    PreferenceUtil.getPreference(getContext()).getString(Constans.BOOK_NAME) + "/sounds/" + word.word.substring(0, 1) + "/" + word.word + ".mp3",
                    new DownloadResponseHandler() {
                        @Override
                        public void onFinish(File download_file) {
                            // The record is cleared and updated only when the file is there, so
                            // later plays take the local path.
                            if (download_file.exists()) {
                                word.sound = "";
                                word.update();
                                try {
                                    // If setDataSource or prepare throws, the exception is only
                                    // printed, so the icons stay unchanged and the listener is not
                                    // called.
                                    mediaPlayer.setDataSource(download_file.getPath());
                                    mediaPlayer.prepare();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onProgress(long currentBytes, long totalBytes) {

                        }

                        // A failed download does nothing: no icon change, no listener call, and
                        // the sound field stays set so the next tap tries again.
                        @Override
                        public void onFailure(String error_msg) {

                        }
                    });
        } else {
            // Builds the same path the download uses, joining the storage root and the book name
            // with a slash.
            File file = new File(StorageUtil.getStorageFilePath(getContext()) + "/" + PreferenceUtil.getPreference(getContext()).getString(Constans.BOOK_NAME) + "/sounds/" + word.word.substring(0, 1) + "/" + word.word + ".mp3");
            // With no stored file nothing is played and no callback fires.
            if (file.exists()) {
                try {
                    mediaPlayer.setDataSource(file.getPath());
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows and animates both breath views; the null checks let this run before initView without
     * failing.
     */
    public void startBreath() {
        if (mBackBreath != null) {
            mBackBreath.setVisibility(View.VISIBLE);
            mBackBreath.startAnimate();
        }
        if (mBreath != null) {
            mBreath.setVisibility(View.VISIBLE);
            mBreath.startAnimate();
        }
    }

    /**
     * Sets the same icons the player listeners set, so a caller can show play state from outside,
     * for example after a SoundListener event.
     */
    public void changeSoundImg(boolean isPlaying) {
        if (isPlaying) {
            mPronImg.setImageResource(R.mipmap.ico_pronounce_p);
            mPronBackImg.setImageResource(R.mipmap.ico_pronounce_p);
        } else {
            mPronImg.setImageResource(R.mipmap.ico_pronounce_n);
            mPronBackImg.setImageResource(R.mipmap.ico_pronounce_n);
        }
    }

    /**
     * Told true when a clip is prepared and about to start, and false when it completes.
     */
    public interface SoundListener {
        void playSound(Boolean isPlaying);
    }
}
