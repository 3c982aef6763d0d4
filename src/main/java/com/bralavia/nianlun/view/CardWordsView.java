/*
 * Shows up to four word cards, each with the word, a hidden translation, a "tap to reveal" prompt,
 * a breathing-light view and a pronunciation icon. The word constructor copies the list and calls
 * setData, which fills each slot and wires its click handlers; this relies on initView having
 * bound the child views by then. A card click reports the slot index and toggles the translation.
 * The first reveal of a word starts its breath animation and sets show_zh, and when that animation
 * ends the card stops responding. The icon calls playSound, which shares one MediaPlayer across
 * all cards and downloads the mp3 to local storage when the word still has a remote sound address.
 */
package com.bralavia.nianlun.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.db.ResourceWordMirror;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.StorageUtil;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.DownloadResponseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CardWordsView extends BaseView {

	/**
	 * Clickable card roots; slot n shows words.get(n-1).
	 */
	private RelativeLayout mContainer1;
	private RelativeLayout mContainer2;
	private RelativeLayout mContainer3;
	private RelativeLayout mContainer4;
	
	private TextView mWord1;
	private TextView mWord2;
	private TextView mWord3;
	private TextView mWord4;
	
	private TextView mTranslate1;
	private TextView mTranslate2;
	private TextView mTranslate3;
	private TextView mTranslate4;
	/**
	 * Prompts shown while the matching translation is hidden, and hidden while it is shown.
	 */
	private TextView mClickTranslate1;
	private TextView mClickTranslate2;
	private TextView mClickTranslate3;
	private TextView mClickTranslate4;
	private BreathLightAnimateView mBreath1;
	private BreathLightAnimateView mBreath2;
	private BreathLightAnimateView mBreath3;
	private BreathLightAnimateView mBreath4;
	private ImageView mPronImg1;
	private ImageView mPronImg2;
	private ImageView mPronImg3;
	private ImageView mPronImg4;
	/**
	 * One player shared by all four icons. It is null until the first play and is set back to null
	 * after each completed playback.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * A copy of the caller's list that holds the same ResourceWordMirror objects, so changes made
	 * here to show_zh and sound reach the caller's objects.
	 */
	private List<ResourceWordMirror> words=new ArrayList<>();
	/**
	 * May be null; every click checks it before reporting.
	 */
	private OnViewClickListener clickListener;
	/**
	 * words must be non-null because addAll is called on it. setData runs here, so the child views
	 * must already be bound when super returns.
	 */
	public CardWordsView(Context context, List<ResourceWordMirror> words,OnViewClickListener onViewClickListener) {
		super(context);
		if(this.words==null){
			this.words=new ArrayList<>();
		}
		this.words.clear();
		this.words.addAll(words);
		this.clickListener=onViewClickListener;
		setData();
	}
	/**
	 * The XML constructor never calls setData, so no slot gets text or listeners.
	 */
	public CardWordsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		setContentView(R.layout.view_card_words);
		
		// Runs after setContentView, because findViewById only finds views once the layout is
		// inflated.
		initView();
	}

	private void initView() {
		mContainer1=(RelativeLayout) findViewById(R.id.view_card_words_container1);
		mContainer2=(RelativeLayout) findViewById(R.id.view_card_words_container2);
		mContainer3=(RelativeLayout) findViewById(R.id.view_card_words_container3);
		mContainer4=(RelativeLayout) findViewById(R.id.view_card_words_container4);
		
		mWord1=(TextView) findViewById(R.id.view_card_words_name1);
		mWord2=(TextView) findViewById(R.id.view_card_words_name2);
		mWord3=(TextView) findViewById(R.id.view_card_words_name3);
		mWord4=(TextView) findViewById(R.id.view_card_words_name4);
		
		mTranslate1=(TextView) findViewById(R.id.view_card_words_translate1);
		mTranslate2=(TextView) findViewById(R.id.view_card_words_translate2);
		mTranslate3=(TextView) findViewById(R.id.view_card_words_translate3);
		mTranslate4=(TextView) findViewById(R.id.view_card_words_translate4);
		
		mClickTranslate1=(TextView) findViewById(R.id.view_card_words_click_translate1);
		mClickTranslate2=(TextView) findViewById(R.id.view_card_words_click_translate2);
		mClickTranslate3=(TextView) findViewById(R.id.view_card_words_click_translate3);
		mClickTranslate4=(TextView) findViewById(R.id.view_card_words_click_translate4);
		
		mBreath1=(BreathLightAnimateView) findViewById(R.id.view_card_words_breath1);
		mBreath2=(BreathLightAnimateView) findViewById(R.id.view_card_words_breath2);
		mBreath3=(BreathLightAnimateView) findViewById(R.id.view_card_words_breath3);
		mBreath4=(BreathLightAnimateView) findViewById(R.id.view_card_words_breath4);
		
		mPronImg1=(ImageView) findViewById(R.id.view_card_words_pron_img1);
		mPronImg2=(ImageView) findViewById(R.id.view_card_words_pron_img2);
		mPronImg3=(ImageView) findViewById(R.id.view_card_words_pron_img3);
		mPronImg4=(ImageView) findViewById(R.id.view_card_words_pron_img4);
	}
	
	// The first reveal of a translation starts the breath animation; when it ends the
	// translation is hidden and the card no longer reacts to clicks.
	private void setData() {
		// A slot is filled only when the list is long enough. With two words, slots 3 and 4 keep
		// their layout defaults and get no listeners.
		if(words!=null&&words.size()>0){
			if(words.size()>0){
				mContainer1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The index is reported on every click until the card is made inert,
						// before the visibility toggle.
						if(clickListener!=null){
							clickListener.onItemClick(0);
						}
						if(mTranslate1.getVisibility()!=View.VISIBLE){
							mTranslate1.setVisibility(View.VISIBLE);
							mBreath1.setVisibility(View.VISIBLE);
							mClickTranslate1.setVisibility(View.GONE);
						}else{
							mTranslate1.setVisibility(View.GONE);
							mBreath1.setVisibility(View.GONE);
							mClickTranslate1.setVisibility(View.VISIBLE);
						}
						// Once show_zh is true, a click only toggles visibility. The animation and
						// its listener are added only on the first reveal of each word.
						if(words.get(0).show_zh){
						}else{
							mBreath1.startAnimate();
							mBreath1.addListener(new BreathLightAnimateView.Listener() {
								
								@Override
								public void onAnimationEnd() {
									// INVISIBLE rather than GONE keeps the translation's space in
									// the layout after the card finishes.
									mTranslate1.setVisibility(View.INVISIBLE);
									mBreath1.setVisibility(View.GONE);
									mClickTranslate1.setVisibility(View.GONE);
									// The empty listener ends both the toggling and the
									// onItemClick reports for this card.
									mContainer1.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
										}
									});
								}
							});
							// Set just after starting, so a second click before the animation ends
							// does not start it again.
							words.get(0).show_zh=true;
						}
					}
				});
				
				mWord1.setText(words.get(0).word);
				// Line breaks become two spaces so a multi-line translation shows on one line;
				// "a\nb" becomes "a  b".
				mTranslate1.setText(words.get(0).trans.replaceAll("\n", "  "));
				// Initial state: translation hidden, reveal prompt shown.
				mTranslate1.setVisibility(View.GONE);
				mClickTranslate1.setVisibility(View.VISIBLE);
				mPronImg1.setVisibility(View.VISIBLE);
				mPronImg1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						playSound(words.get(0), mPronImg1);
					}
				});
			}
			// Slots 2 to 4 repeat slot 1 with indexes 1, 2 and 3 and their own views.
			if(words.size()>1){
				mContainer2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(clickListener!=null){
							clickListener.onItemClick(1);
						}
						if(mTranslate2.getVisibility()!=View.VISIBLE){
							mTranslate2.setVisibility(View.VISIBLE);
							mBreath2.setVisibility(View.VISIBLE);
							mClickTranslate2.setVisibility(View.GONE);
						}else{
							mTranslate2.setVisibility(View.GONE);
							mBreath2.setVisibility(View.GONE);
							mClickTranslate2.setVisibility(View.VISIBLE);
						}
						if(words.get(1).show_zh){
						}else{
							mBreath2.startAnimate();
							mBreath2.addListener(new BreathLightAnimateView.Listener() {
								
								@Override
								public void onAnimationEnd() {
									mTranslate2.setVisibility(View.INVISIBLE);
									mBreath2.setVisibility(View.GONE);
									mClickTranslate2.setVisibility(View.GONE);
									mContainer2.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
										}
									});
								}
							});
							words.get(1).show_zh=true;
						}
					}
				});
				mWord2.setText(words.get(1).word);
				mTranslate2.setText(words.get(1).trans.replaceAll("\n", "  "));
				mTranslate2.setVisibility(View.GONE);
				mClickTranslate2.setVisibility(View.VISIBLE);
				mPronImg2.setVisibility(View.VISIBLE);
				mPronImg2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						playSound(words.get(1), mPronImg2);
					}
				});
			}
			if(words.size()>2){
				mContainer3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(clickListener!=null){
							clickListener.onItemClick(2);
						}
						if(mTranslate3.getVisibility()!=View.VISIBLE){
							mTranslate3.setVisibility(View.VISIBLE);
							mBreath3.setVisibility(View.VISIBLE);
							mClickTranslate3.setVisibility(View.GONE);
						}else{
							mTranslate3.setVisibility(View.GONE);
							mBreath3.setVisibility(View.GONE);
							mClickTranslate3.setVisibility(View.VISIBLE);
						}
						if(words.get(2).show_zh){
						}else{
							mBreath3.startAnimate();
							mBreath3.addListener(new BreathLightAnimateView.Listener() {
								
								@Override
								public void onAnimationEnd() {
									mTranslate3.setVisibility(View.INVISIBLE);
									mBreath3.setVisibility(View.GONE);
									mClickTranslate3.setVisibility(View.GONE);
									mContainer3.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
										}
									});
								}
							});
							words.get(2).show_zh=true;
						}
					}
				});
				mWord3.setText(words.get(2).word);
				mTranslate3.setText(words.get(2).trans.replaceAll("\n", "  "));
				mTranslate3.setVisibility(View.GONE);
				mClickTranslate3.setVisibility(View.VISIBLE);
				mPronImg3.setVisibility(View.VISIBLE);
				mPronImg3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						playSound(words.get(2), mPronImg3);
					}
				});
			}
			if(words.size()>3){
				mContainer4.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(clickListener!=null){
							clickListener.onItemClick(3);
						}
						if(mTranslate4.getVisibility()!=View.VISIBLE){
							mTranslate4.setVisibility(View.VISIBLE);
							mBreath4.setVisibility(View.VISIBLE);
							mClickTranslate4.setVisibility(View.GONE);
						}else{
							mTranslate4.setVisibility(View.GONE);
							mBreath4.setVisibility(View.GONE);
							mClickTranslate4.setVisibility(View.VISIBLE);
						}
						if(words.get(3).show_zh){
						}else{
							mBreath4.startAnimate();
							mBreath4.addListener(new BreathLightAnimateView.Listener() {
								
								@Override
								public void onAnimationEnd() {
									mTranslate4.setVisibility(View.INVISIBLE);
									mBreath4.setVisibility(View.GONE);
									mClickTranslate4.setVisibility(View.GONE);
									mContainer4.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
										}
									});
								}
							});
							words.get(3).show_zh=true;
						}
					}
				});
				mWord4.setText(words.get(3).word);
				mTranslate4.setText(words.get(3).trans.replaceAll("\n", "  "));
				mTranslate4.setVisibility(View.GONE);
				mClickTranslate4.setVisibility(View.VISIBLE);
				mPronImg4.setVisibility(View.VISIBLE);
				mPronImg4.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						playSound(words.get(3), mPronImg4);
					}
				});
			}
		}
	}

	/**
	 * Plays the word's mp3 from local storage. If sound is non-empty, it downloads the file first
	 * and plays it once the download finishes.
	 */
	public void playSound(final ResourceWordMirror word, final ImageView img) {
		try {
			// A tap while anything is playing is ignored, even a tap from another card.
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Created lazily here, and created again after onCompletion has released and nulled the
		// previous player.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		// Both listeners are set on every call and replace the earlier ones, so the icon that
		// changes is always the one from the latest tap.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts only once preparation is done, and the pressed icon marks that
				// it is playing.
				mediaPlayer.start();
				img.setImageResource(R.mipmap.ico_pronounce_p);
			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Released and nulled so the next playSound call builds a fresh player.
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				img.setImageResource(R.mipmap.ico_pronounce_n);
				// All four icons are reset, not only img, so no card is left showing the pressed
				// icon.
				mPronImg1.setImageResource(R.mipmap.ico_pronounce_n);
				mPronImg2.setImageResource(R.mipmap.ico_pronounce_n);
				mPronImg3.setImageResource(R.mipmap.ico_pronounce_n);
				mPronImg4.setImageResource(R.mipmap.ico_pronounce_n);
			}
		});

		if (!TextUtils.isEmpty(word.sound)) {
			// Not cached yet: download the sound, then clear the remote address so later plays use the local file
			HttpResponse.get().download(word.sound,
					StorageUtil.getStorageFilePath(getContext()),
					PreferenceUtil.getPreference(getContext()).getString(Constans.BOOK_NAME)+"/sounds/"+word.word.substring(0, 1)+"/"+word.word+".mp3",
					new DownloadResponseHandler() {

						@Override
						public void onProgress(long currentBytes, long totalBytes) {

						}

						@Override
						public void onFinish(File download_file) {
							// Clearing sound and saving the record makes later plays take the
							// local-file branch, once the file is there.
							if (download_file.exists()) {
								word.sound = "";
								word.update();
								try {
									// prepare runs synchronously, so the prepared listener then
									// starts playback and switches the icon.
									mediaPlayer.setDataSource(download_file
											.getPath());
									mediaPlayer.prepare();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						// A failed download leaves sound set, so the next tap tries the download
						// again.
						@Override
						public void onFailure(String error_msg) {

						}

					});
		} else {
			// This is the same relative path the download writes to: for book B and word "cat", it
			// is <storage>/B/sounds/c/cat.mp3.
			File file = new File(StorageUtil
					.getStorageFilePath(getContext())+"/"+PreferenceUtil.getPreference(getContext()).getString(Constans.BOOK_NAME)+"/sounds/"+word.word.substring(0, 1)+"/"+word.word+".mp3");
			// If the file is absent, nothing plays and the icon stays as it was.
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
	 * Receives the 0-based slot index of the clicked card.
	 */
	public interface OnViewClickListener{
		void onItemClick(int position);
	}
}
