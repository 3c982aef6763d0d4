/*
 * Runs one study round over a word book as a stack of swipeable cards, in single-word mode (datas)
 * or multi-word mode (wordDatas, up to four words per card), with isNotSingle choosing which list
 * the adapter reads. initializeData turns recordRound.current_index into a word list (200 words)
 * and a group (20 words), then getData loads 20-word batches from the book's mirror table and
 * appends a marker card after each batch. A swipe reaches onSwiped, which removes the card and
 * calls a swipeCard overload. For a word card, swipeCard saves a RecordWord, updates the word's
 * is_handled flag and advances current_index; for a marker card, it moves the progress display on
 * to the next group or word list. Progress appears on a bar where a group not in progress counts
 * 3000 and the current group counts 3000 per word, matched by a row of weighted segments.
 */
package com.bralavia.nianlun.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.bralavia.nianlun.db.ResourceWordMirror;
import com.bralavia.nianlun.model.BaseResponseModel;
import com.bralavia.nianlun.model.IncreaseTimeModel;
import com.bralavia.nianlun.utils.DrawableUtil;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.UIUtils;
import com.bralavia.nianlun.view.BreathLightAnimateView;
import com.bralavia.nianlun.view.CardTipView;
import com.bralavia.nianlun.view.CardView;
import com.bralavia.nianlun.view.CardWordsView;
import com.bralavia.nianlun.widget.cardswipeview.CardItemTouchHelperCallback;
import com.bralavia.nianlun.widget.cardswipeview.CardLayoutManager;
import com.bralavia.nianlun.widget.cardswipeview.OnSwipeListener;
import com.bralavia.nianlun.widget.cardswipeview.helper.ItemTouchHelper;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Word positions are counted along the whole round: index / 200 gives the word list and (index %
 * 200) / 20 gives the group inside it, so index 437 is word list 2, group 1, word 17 of that
 * group.
 */
public class CardActivity extends BaseActivity {
    private View mRightLine;
    private View mLeftLine;
    private View mNoContainer;
    private ImageView mNo;
    private TextView mCavilTxt;
    /**
     * The context must be an Activity, because the cast that sets the slide-in-from-bottom
     * transition throws ClassCastException for any other Context.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, CardActivity.class);
        context.startActivity(starter);
        ((Activity) context).overridePendingTransition(R.anim.push_bottom_in, 0);
    }

    private RecyclerView mRecycleView;
    private CardAdapter adapter;
    /**
     * Backing list for single-word mode, with one entry per card. Entries whose card_type is not 0
     * are marker cards that getData adds (1 group end, 2 word-list end, 3 round end); the adapter
     * and swipeCard use that value to tell markers from words.
     */
    private List<ResourceWordMirror> datas = new ArrayList<>();
    /**
     * Backing list for multi-word mode. An entry holds a chunk of up to four words, or a
     * one-element list holding a marker card.
     */
    private List<List<ResourceWordMirror>> wordDatas = new ArrayList<>();
    /**
     * The batch most recently fetched by getData. swipeCard copies its size into
     * current_group_size, so progress steps follow the size of the latest batch.
     */
    private List<ResourceWordMirror> words = new ArrayList<>();
    private LinearLayout mLineContainer;
    private ProgressBar mBar;
    private CardItemTouchHelperCallback cardCallback;
    /**
     * Read from preferences. When false and single-word mode is on, the top word card plays its
     * sound as it is bound.
     */
    private boolean isNotAutomatic;
    /**
     * Mirrors the NOT_SINGLE preference, but it only changes in closePopWinSel, so a toggle in the
     * popup takes effect when the popup closes.
     */
    private boolean isNotSingle;
    /**
     * Checked only by the single-mode yes/no buttons. The single-word swipeCard sets it back to
     * true after a swipe.
     */
    private boolean isCanSwipe = true;
    private RelativeLayout mBottomContainer;
    private PopupWindow popWinSel;
    private ImageView mBack;
    private ImageView mMenu;
    private AnimatorSet mRightOutSet;
    private AnimatorSet mLeftInSet;
    /**
     * Number of 20-word groups in the current word list, from 1 to 10, and also the number of
     * segments in mLineContainer.
     */
    private int group_size;
    private int wordlist_num;
    private int group_num;
    /**
     * Latest round of the current book, loaded in initializeView. finish, setProgressData,
     * getData, swipeCard and binding all read it, so it must be found before data is loaded.
     */
    private RecordRound recordRound;
    private String book_id;
    /**
     * Count of words answered in this round. swipeCard advances it together with
     * recordRound.current_index.
     */
    private int current_index;
    /**
     * round_time value for which study time was last posted. Rebinding the same marker card at
     * position 0 does not post again until recordRound.round_time has changed.
     */
    private Long round_time;
    /**
     * Holds the milliseconds a word card was on screen, measured from startTime in swipeCard; it
     * is zeroed again after each record.
     */
    private Long seconds_used;
    /**
     * Moment the current card became active. Swipe time is measured from it, and the yes/no
     * buttons ignore taps within 500 ms of it.
     */
    private Long startTime;
    private Long onResumeTime;
    /**
     * Last non-zero horizontal drag offset from onSwiping; onSwiped resets it to 0.
     */
    private float directionX;
    private String word_id;
    /**
     * Becomes 1 when the user taps a word card to flip it. It is saved in the next RecordWord and
     * then reset to 0, so it always refers to the card just answered.
     */
    private int show_zh = 0;
    /**
     * False while a round-end or word-list-end marker is the top card. The yes/no buttons then
     * show a toast instead of swiping, which leaves the card's own buttons as the only way
     * forward.
     */
    private boolean canClick = true;
    /**
     * Set by a marker card's review button. The next marker swipe then rewinds to the start of the
     * word list, and getData clears isEnd so the words can be loaded again.
     */
    private boolean isReview;
    /**
     * Set once a fetched batch reaches total_num, which stops further loading. Review and a mode
     * switch clear it.
     */
    private boolean isEnd;
    /**
     * Word count of the group in progress. Each answered word moves the secondary bar by 20 /
     * current_group_size units of 3000, so a short final group still fills its segment.
     */
    private int current_group_size;
    /**
     * Set by the next-word-list button so that the following swipe can take a word-list-end marker
     * off the stack.
     */
    private boolean isNext;
    private ImageView mYes;
    private View mYesContainer;
    private CardTipView tipView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_card);
    }

    /**
     * Stamps the round's end time only when every word has been answered, i.e. current_index
     * equals total_num; leaving early keeps the round open.
     */
    @Override
    public void finish() {
        if (recordRound.current_index == recordRound.total_num) {
            // Stored as whole seconds since the epoch, written as a string.
            recordRound.end_ts = "" + System.currentTimeMillis() / 1000l;
            recordRound.update();
        }
        super.finish();
        // The exit animation slides down, mirroring the slide-up entry set in start.
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    protected void initializeView() {
        // Both mode flags are read before initPopView, because the popup's switch images are
        // chosen from them.
        isNotAutomatic = PreferenceUtil.getPreference(this).getBoolean(Constans.NOT_AUTOMATIC);
        isNotSingle = PreferenceUtil.getPreference(this).getBoolean(Constans.NOT_SINGLE);
        initPopView();
        book_id = PreferenceUtil.getPreference(this).getString(Constans.BOOK_ID);
        // Descending round_num with limit 1 picks the most recent round of this book. recordRound
        // stays null when the book has no round.
        List<RecordRound> recordRounds = RecordRound.find(RecordRound.class, "book_id = ? order by round_num desc limit 1", book_id);
        if (recordRounds != null && recordRounds.size() > 0) {
            recordRound = recordRounds.get(0);
        }
        mBack = (ImageView) findViewById(R.id.activity_card_back);
        StateListDrawable drawable = DrawableUtil.newSelector(
                this,
                R.mipmap.ico_close_n,
                R.mipmap.ico_close_p,
                R.mipmap.ico_close_p,
                R.mipmap.ico_close_n
        );
        mBack.setBackgroundDrawable(drawable);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMenu = (ImageView) findViewById(R.id.activity_card_menu);
        StateListDrawable drawable1 = DrawableUtil.newSelector(
                this,
                R.mipmap.ico_more_n,
                R.mipmap.ico_more_p,
                R.mipmap.ico_more_p,
                R.mipmap.ico_more_n
        );
        mMenu.setBackgroundDrawable(drawable1);
        mMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopWinSel();
            }
        });

        mNo = (ImageView) findViewById(R.id.item_card_no);
        mNoContainer = findViewById(R.id.item_card_no_container);
        mYes = (ImageView) findViewById(R.id.item_card_yes);
        mYesContainer = findViewById(R.id.item_card_yes_container);
        mBottomContainer = (RelativeLayout) findViewById(R.id.item_card_bottom_container);
        mLeftLine = findViewById(R.id.item_card_left);
        mRightLine = findViewById(R.id.item_card_right);
        mRecycleView = (RecyclerView) findViewById(R.id.activity_card_recyclerview);
        mBar = (ProgressBar) findViewById(R.id.activity_card_back_progress_bar);
        mBar.setProgress(0);
        mBar.setSecondaryProgress(0);
        mLineContainer = (LinearLayout) findViewById(R.id.activity_card_back_barline_container);
        mLineContainer.removeAllViews();
        mRecycleView.setItemAnimator(new DefaultItemAnimator());
        adapter = new CardAdapter();
        // A tap on a word card marks that its back side was seen. The CardAdapter calls this after
        // starting the flip.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                show_zh = 1;
            }
        });
        mRecycleView.setAdapter(adapter);
        // The swipe callback wraps the adapter, and the ItemTouchHelper created below drives it
        // from touch input.
        cardCallback = new CardItemTouchHelperCallback<>(mRecycleView.getAdapter());
        cardCallback.setOnSwipedListener(new OnSwipeListener() {
            @Override
            public void onSwiping(RecyclerView.ViewHolder viewHolder, float ratio, int direction, float dX, float dY) {
                // Called repeatedly during a drag. It grows the yes or no icon with the drag and
                // tints the card to match the direction.
                final CardAdapter.ViewHolder myHolder = ((CardAdapter.ViewHolder) viewHolder);
                // Only non-zero offsets are kept, so directionX holds the last real direction even
                // when a frame reports dX 0.
                if (dX != 0) {
                    directionX = dX;
                }
                // The icon only grows when the drag has a vertical part: for width 1000, height
                // 2000, dX 500 and dY 400, factor = 1 + (1 + 0.5) * 0.2 = 1.3, which the min below
                // caps at 1.2. A purely horizontal drag gives 1.
                float factor = 1f + (1f + Math.abs(dX) / mRecycleView.getWidth()) * (Math.abs(dY) / mRecycleView.getHeight());
                Log.e("onSwipingCard",factor+"");
                float defaultF = 1.2f;
                float scale = Math.min(defaultF, factor);
                // A rightward drag tints both card faces with the "understand" background and
                // grows the yes icon; a leftward drag uses the "strangeness" background and the no
                // icon; dX 0 resets both icons and the default background.
                if(dX>0) {
                    mYes.setScaleX(scale);
                    mYes.setScaleY(scale);
                    if (myHolder.mContainer.getBackground() != UIUtils.getResources().getDrawable(R.drawable.bg_wordcard_understand)) {
                        myHolder.mContainer.setBackgroundResource(R.drawable.bg_wordcard_understand);
                        myHolder.mBackContainer.setBackgroundResource(R.drawable.bg_wordcard_understand);
                    }
                }else if (dX == 0) {
                    mYes.setScaleX(1f);
                    mYes.setScaleY(1f);
                    mNo.setScaleX(1f);
                    mNo.setScaleY(1f);
                    if(myHolder.mContainer.getBackground() != UIUtils.getResources().getDrawable(R.drawable.bg_wordcard_default)){
                        myHolder.mContainer.setBackgroundResource(R.drawable.bg_wordcard_default);
                        myHolder.mBackContainer.setBackgroundResource(R.drawable.bg_wordcard_default);
                    }
                } else {
                    mNo.setScaleX(scale);
                    mNo.setScaleY(scale);
                    if(myHolder.mContainer.getBackground() != UIUtils.getResources().getDrawable(R.drawable.bg_wordcard_strangeness)){
                        myHolder.mContainer.setBackgroundResource(R.drawable.bg_wordcard_strangeness);
                        myHolder.mBackContainer.setBackgroundResource(R.drawable.bg_wordcard_strangeness);
                    }
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                viewHolder.itemView.setAlpha(1f);
                if (mYes.getScaleX() > 1f) {
                    ValueAnimator va = ValueAnimator.ofFloat(mYes.getScaleX(), 1f);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float p = (float) valueAnimator.getAnimatedValue();
                            mYes.setScaleX(p);
                            mYes.setScaleY(p);
                        }
                    });
                    va.setDuration(100);
                    va.start();
                }else if (mNo.getScaleX() > 1f) {
                    ValueAnimator va = ValueAnimator.ofFloat(mNo.getScaleX(), 1f);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float p = (float) valueAnimator.getAnimatedValue();
                            mNo.setScaleX(p);
                            mNo.setScaleY(p);
                        }
                    });
                    va.setDuration(100);
                    va.start();
                }
                directionX = 0;
                final CardAdapter.ViewHolder myHolder = ((CardAdapter.ViewHolder) viewHolder);
                myHolder.mContainer.setBackgroundResource(R.drawable.bg_wordcard_default);
                myHolder.mBackContainer.setBackgroundResource(R.drawable.bg_wordcard_default);
                // The layout position is used directly as an index into datas or wordDatas, so
                // those lists must match what the adapter shows.
                final int layoutPosition = viewHolder.getLayoutPosition();
                if (isNotSingle) {
                    // Round-end (3) and word-list-end (2) markers only leave when their own
                    // buttons set isReview or isNext. Otherwise notifyDataSetChanged rebinds the
                    // card in place and nothing is recorded. Group-end markers (1) pass straight
                    // through.
                    if (wordDatas.get(layoutPosition).get(0).card_type == 3) {
                        if (!isReview && !isNext) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    } else if (wordDatas.get(layoutPosition).get(0).card_type == 2) {
                        if (!isReview && !isNext) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                    // The item is removed before swipeCard runs, so the refill checks there
                    // (wordDatas.size() == 3, datas.size() == 5) count the cards still waiting.
                    List<ResourceWordMirror> rws = wordDatas.remove(layoutPosition);
                    adapter.notifyDataSetChanged();
                    // The swipe directions map to answers: LEFT records choice 0 ("don't know")
                    // and RIGHT records choice 1 ("know").
                    switch (direction) {
                        case ItemTouchHelper.LEFT:
                            swipeCard(rws, 0);
                            break;
                        case ItemTouchHelper.RIGHT:
                            swipeCard(rws, 1);
                            break;
                    }
                } else {
                    // Same gate as multi-word mode, applied to datas.
                    if (datas.get(layoutPosition).card_type == 3) {
                        if (!isReview && !isNext) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    } else if (datas.get(layoutPosition).card_type == 2) {
                        if (!isReview && !isNext) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                    // The removed card goes to swipeCard, which records a word or handles a
                    // marker.
                    ResourceWordMirror resourceWord = datas.remove(layoutPosition);
                    adapter.notifyDataSetChanged();
                    switch (direction) {
                        case ItemTouchHelper.LEFT:
                            swipeCard(resourceWord, 0);
                            break;
                        case ItemTouchHelper.RIGHT:
                            swipeCard(resourceWord, 1);
                            break;
                    }
                }
                Log.e("onSwiped", "onSwiped--" + direction);
            }

            @Override
            public void onSwipedClear() {
            }

            @Override
            public void onSwipeStart(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        final ItemTouchHelper touchHelper = new ItemTouchHelper(cardCallback);
        // The layout manager gets the touch helper so it can report finger-up through onTouchUp
        // below.
        cardLayoutManager = new CardLayoutManager(mRecycleView, touchHelper);
        cardLayoutManager.setOnListener(new CardLayoutManager.OnListener() {
            // A drag released without finishing a swipe leaves an icon enlarged; this shrinks it
            // back to 1 over 100 ms.
            @Override
            public void onTouchUp() {
                if ( mYes.getScaleX() > 1f) {
                    ValueAnimator va = ValueAnimator.ofFloat(mYes.getScaleX(), 1f);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float p = (float) valueAnimator.getAnimatedValue();
                            mYes.setScaleX(p);
                            mYes.setScaleY(p);
                        }
                    });
                    va.setDuration(100);
                    va.start();
                }else if(mNo.getScaleX() > 1f) {
                    ValueAnimator va = ValueAnimator.ofFloat(mNo.getScaleX(), 1f);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            float p = (float) valueAnimator.getAnimatedValue();
                            mNo.setScaleX(p);
                            mNo.setScaleY(p);
                        }
                    });
                    va.setDuration(100);
                    va.start();
                }
            }
        });
        mRecycleView.setLayoutManager(cardLayoutManager);
        touchHelper.attachToRecyclerView(mRecycleView);
        // An empty listener still makes the view clickable, so taps on it are consumed there and
        // do not reach views underneath.
        mBottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mLeftLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mRightLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Press feedback: the no icon shrinks to 0.8 on touch down and returns to 1 on release
        // over 100 ms. Returning false lets the click listener below still fire.
        mNoContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ValueAnimator vaDown = ValueAnimator.ofFloat(mNo.getScaleX(), 0.8f);
                        vaDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float p = (float) valueAnimator.getAnimatedValue();
                                mNo.setScaleX(p);
                                mNo.setScaleY(p);
                            }
                        });
                        vaDown.setDuration(100);
                        vaDown.start();
                        break;
                    case MotionEvent.ACTION_UP:
                        ValueAnimator vaUp = ValueAnimator.ofFloat(mNo.getScaleX(), 1f);
                        vaUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float p = (float) valueAnimator.getAnimatedValue();
                                mNo.setScaleX(p);
                                mNo.setScaleY(p);
                            }
                        });
                        vaUp.setDuration(100);
                        vaUp.start();
                        break;
                }
                return false;
            }
        });
        // Swipes the top card left for "don't know" after three checks: the card has been shown
        // for more than 500 ms, the list is not empty, and the top card is not a round-end marker.
        // Single-word mode also requires isCanSwipe.
        mNoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(canClick) {
                    if (isNotSingle) {
                        if (wordDatas.size() > 0 && System.currentTimeMillis() - startTime > 500) {
                            // A multi-word entry is a marker only when it has one element, so a
                            // four-word chunk passes even if its first word's type were 3.
                            if (wordDatas.get(0).size() != 1 || wordDatas.get(0).get(0).card_type != 3) {
                                cardCallback.toLeft(mRecycleView);
                            }
                        }
                    } else {
                        if (isCanSwipe && datas.size() > 0 && System.currentTimeMillis() - startTime > 500 && datas.get(0).card_type != 3) {
                            cardCallback.toLeft(mRecycleView);
                        }
                    }
                }else {
                    // Reached while a round-end or word-list-end card is on top, which tells the
                    // user to use the buttons on the card.
                    Toast.makeText(activity, "请点击卡片上的按钮进行选择", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Same press feedback as the no button, applied to the yes icon.
        mYesContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ValueAnimator vaDown = ValueAnimator.ofFloat(mYes.getScaleX(), 0.8f);
                        vaDown.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float p = (float) valueAnimator.getAnimatedValue();
                                mYes.setScaleX(p);
                                mYes.setScaleY(p);
                            }
                        });
                        vaDown.setDuration(100);
                        vaDown.start();
                        break;
                    case MotionEvent.ACTION_UP:
                        ValueAnimator vaUp = ValueAnimator.ofFloat(mYes.getScaleX(), 1f);
                        vaUp.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                float p = (float) valueAnimator.getAnimatedValue();
                                mYes.setScaleX(p);
                                mYes.setScaleY(p);
                            }
                        });
                        vaUp.setDuration(100);
                        vaUp.start();
                        break;
                }
                return false;
            }
        });
        // Mirror of the no button, swiping right for "know" under the same 500 ms, non-empty and
        // not-round-end checks.
        mYesContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(canClick) {
                    if (isNotSingle) {
                        if (wordDatas.size() > 0 && System.currentTimeMillis() - startTime > 500) {
                            if (wordDatas.get(0).size() != 1 || wordDatas.get(0).get(0).card_type != 3) {
                                cardCallback.toRight(mRecycleView);
                            }
                        }
                    } else {
                        if (isCanSwipe && datas.size() > 0 && System.currentTimeMillis() - startTime > 500 && datas.get(0).card_type != 3) {
                            cardCallback.toRight(mRecycleView);
                        }
                    }
                } else {
                    Toast.makeText(activity, "请点击卡片上的按钮进行选择", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The flip animators must exist before a word card's tap handler calls setTarget and start
        // on them.
        setAnimators();
        tipView = new CardTipView(this);
        tipView.showTip(CardTipView.CardTipType.InterfaceCardTip);
    }

    @Override
    protected void initializeData() {
        setProgressData();
        getData(wordlist_num * 200 + group_num * 20);
    }

    /**
     * Derives wordlist_num, group_num and group_size from recordRound.current_index and rebuilds
     * one bar segment per group.
     */
    private void setProgressData() {
        // An index past total_num is clamped to total_num and saved, so the divisions below never
        // point beyond the round.
        if(recordRound.current_index > recordRound.total_num) {
            current_index = recordRound.total_num;
            recordRound.current_index = current_index;
            recordRound.farthest_index = current_index;
            recordRound.update();
        }
        current_index = recordRound.current_index;
        wordlist_num = current_index / 200;
        group_num = (current_index - wordlist_num * 200) / 20;
        mLineContainer.removeAllViews();
        // group_size is the number of groups left in this word list: 10 when more than 200 words
        // remain, otherwise remaining / 20 rounded up. With total_num 450 and word list 2, 50
        // words remain, 50 % 20 is 10, so group_size is 2 + 1 = 3.
        if (recordRound.total_num - wordlist_num * 200 > 200) {
            group_size = 10;
        } else if ((recordRound.total_num - wordlist_num * 200) % 20 == 0) {
            group_size = (recordRound.total_num - wordlist_num * 200) / 20;
        } else {
            group_size = (recordRound.total_num - wordlist_num * 200) / 20 + 1;
        }
        for (int i = 0; i < group_size; i++) {
            RelativeLayout view = new RelativeLayout(this);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            // The group in progress gets weight 20 (one unit per word) and the others get weight
            // 1, matching the bar units where those groups count 3000 and the current group 3000
            // per word.
            if (i == group_num) {
                ll.weight = 20;
            } else {
                ll.weight = 1;
            }
            view.setLayoutParams(ll);
            // Every segment except the last gets a 1 dp divider on its right edge, so dividers
            // only appear between groups.
            if (i < group_size - 1) {
                View lineRight = new View(this);
                lineRight.setBackgroundColor(UIUtils.getColor(R.color.color_B2B2B2));
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(UIUtils.dip2px(1), RelativeLayout.LayoutParams.MATCH_PARENT);
                rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                lineRight.setLayoutParams(rl);
                view.addView(lineRight);
            }
            mLineContainer.addView(view);
        }
        // The bar max is the total segment weight times 3000: (group_size - 1) + 20 = group_size +
        // 19 units. With 10 groups the max is 87000, and finishing the last group lands exactly on
        // it.
        mBar.setMax((group_size + 19) * 3000);
    }

    /**
     * Loads the 20 words starting at startNum and appends them and a marker card to the active
     * list. It calls itself for the following group while the buffer is short, so the stack keeps
     * a few cards ahead of the top. Nothing is loaded once isEnd is set or startNum is past
     * total_num.
     */
    private void getData(int startNum) {
        // Review replays words already loaded, so the end flag from the first pass has to be
        // cleared.
        if (isReview) {
            isEnd = false;
        }
        if (startNum <= recordRound.total_num && !isEnd) {
            String db_name = "resource_word_mirror_" + book_id;
            // Each book has its own mirror table named from book_id. LIMIT startNum,20 takes the
            // next batch in id order, which keeps indexes aligned with current_index.
            words = ResourceWordMirror.findWithQuery(ResourceWordMirror.class, "select * from " + db_name + " order by id asc limit ?,20", "" + startNum);
            // The last batch sets isEnd, so later refill calls do nothing.
            if (words.size() + startNum >= recordRound.total_num) {
                isEnd = true;
            }
            // marker card after the batch: 3 = end of round, 2 = end of word list, 1 = end of group
            ResourceWordMirror markerWord = new ResourceWordMirror();
            // The marker's word text carries the batch size.
            markerWord.word = "" + words.size();
            // The batch end sets the marker type: with total_num 450, words 440 to 449 end at 450
            // and give type 3; a batch from 380 ends at 400, a multiple of 200, and gives type 2;
            // any other end gives type 1.
            if (words.size() + startNum == recordRound.total_num) {
                markerWord.card_type = 3;
            } else if ((words.size() + startNum) % 200 == 0) {
                markerWord.card_type = 2;
            } else {
                markerWord.card_type = 1;
            }
            if (isNotSingle) {
                int po = 0;
                // On the first load, resuming mid-group starts at the 4-word chunk that holds the
                // current word. For current_index 427, po = 7 / 4 = 1, and the index is rounded
                // down by 7 % 4 = 3 to 424, so the partly answered chunk is shown whole. The
                // rounded index is saved on the next recordRound.update().
                if (wordDatas.size() == 0) {
                    current_group_size = words.size();
                    po = recordRound.current_index % 20 / 4;
                    recordRound.current_index = recordRound.current_index - (recordRound.current_index % 20) % 4;
                    current_index = recordRound.current_index;
                    // Primary progress marks the start of the group. Secondary progress adds the
                    // words already answered in it, at 20 / current_group_size units each.
                    mBar.setProgress(group_num * 3000);
                    mBar.setSecondaryProgress((int) ((group_num + (recordRound.current_index % 20) * (20.0f / current_group_size)) * 3000));
                }
                // Splits the batch into at most five 4-word chunks. For 10 words this gives [0,4),
                // [4,8) and [8,10); at i = 3 neither branch applies, so the empty chunk is
                // skipped.
                for (int i = po; i < 5; i++) {
                    List<ResourceWordMirror> ws = new ArrayList<>();
                    if (i * 4 + 4 <= words.size()) {
                        ws = words.subList(i * 4, i * 4 + 4);
                    } else if (i * 4 <= words.size() && i * 4 + 4 > words.size()) {
                        ws = words.subList(i * 4, words.size());
                    }
                    if (ws.size() > 0) {
                        wordDatas.add(ws);
                    }
                }
                List<ResourceWordMirror> ws = new ArrayList<>();
                ws.add(markerWord);
                wordDatas.add(ws);
                // Fewer than four entries means the stack would run short, so the batch for the
                // following group is appended.
                if (wordDatas.size() < 4) {
                    getData(wordlist_num * 200 + (group_num + 1) * 20);
                }
            } else {
                // On the first load, words already answered in this group are skipped:
                // current_index 427 starts the list at word 7 of the batch.
                if (datas.size() == 0) {
                    current_group_size = words.size();
                    datas.addAll(words.subList(recordRound.current_index % 20, words.size()));
                    mBar.setProgress(group_num * 3000);
                    mBar.setSecondaryProgress((int) ((group_num + (recordRound.current_index % 20) * (20.0f / current_group_size)) * 3000));
                } else {
                    datas.addAll(words.subList(0, words.size()));
                }
                datas.add(markerWord);
                // Single-word mode keeps at least six cards buffered.
                if (datas.size() < 6) {
                    getData(wordlist_num * 200 + (group_num + 1) * 20);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTime = System.currentTimeMillis();
        seconds_used = 0l;
        onResumeTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Handles a swiped multi-word entry. A marker moves progress on to the next group or word
     * list, or restarts the word list for review. A word chunk records each of its words.
     */
    private void swipeCard(List<ResourceWordMirror> rws, int user_choice) {
        // A one-element list with a non-zero card_type is a marker; every other list is a chunk of
        // words.
        if (rws.size() == 1 && rws.get(0).card_type != 0) {
            isNext = false;
            current_group_size = words.size();
            // Review rewinds to the first word of the current word list and reloads both lists.
            // isReview is cleared only after initializeData, so getData still sees it and clears
            // isEnd.
            if (isReview) {
                recordRound.current_index = wordlist_num * 200;
                recordRound.update();
                datas.clear();
                wordDatas.clear();
                initializeData();
                isReview = false;
            } else {
                // group_time and wordlist_time snapshot round_time at a boundary. The end cards
                // show round_time minus these values as the time spent in the group or word list.
                if (rws.get(0).card_type == 1) {
                    recordRound.group_time = recordRound.round_time;
                    recordRound.update();
                } else if (rws.get(0).card_type == 2) {
                    recordRound.wordlist_time = recordRound.round_time;
                    recordRound.group_time = recordRound.round_time;
                    recordRound.update();
                }
                // Before the last group, the primary bar moves to the next group and the secondary
                // bar animates back to 0. The weight of 20 moves to the next segment, and the
                // positions are recomputed from current_index, which by now is the first word of
                // the next group.
                if (group_num < group_size - 1) {
                    mBar.setProgress((group_num + 1) * 3000);
                    upProgress(0);
                    for (int i = 0; i < mLineContainer.getChildCount(); i++) {
                        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mLineContainer.getChildAt(i).getLayoutParams();
                        if (i != group_num + 1) {
                            ll.weight = 1;
                        } else if (i == group_num + 1) {
                            ll.weight = 20;
                        }
                        mLineContainer.getChildAt(i).setLayoutParams(ll);
                    }
                    wordlist_num = current_index / 200;
                    group_num = (current_index - wordlist_num * 200) / 20;
                } else if (group_num == group_size - 1) {
                    setProgressData();
                    mBar.setProgress(group_num * 3000);
                    mBar.setSecondaryProgress((int) ((group_num + (recordRound.current_index % 20) * (20.0f / current_group_size)) * 3000));
                }
                // The next card's timer starts when the marker is cleared.
                startTime = System.currentTimeMillis();
            }

        } else {
            int is_remembered = 0;
            // A word counts as remembered only for a right swipe made within REMEMBER_TIME
            // milliseconds of the card appearing; a slow "know" is saved as not remembered.
            seconds_used = System.currentTimeMillis() - startTime;
            if (seconds_used <= Constans.REMEMBER_TIME && user_choice == 1) {
                is_remembered = 1;
            }
            // The card's time is added to round_time once per chunk, while every word in the chunk
            // gets a RecordWord carrying the full seconds_used.
            recordRound.round_time = recordRound.round_time + seconds_used;
            recordRound.update();
            // The loop handles one word per step: it saves a RecordWord, moves the bar by one
            // word, updates mastery and advances current_index by one.
            for (ResourceWordMirror rw : rws) {
                word_id = rw.word_id;
                RecordWord recordWord = new RecordWord(book_id, word_id, recordRound.round_num, String.valueOf(seconds_used), user_choice, is_remembered, show_zh);
                recordWord.save();
                wordlist_num = current_index / 200;
                group_num = (current_index - wordlist_num * 200) / 20;
                // The target is in bar units: with group_num 3, index % 20 = 4 and a 20-word
                // batch, (3 + 5 * 1) * 3000 = 24000.
                upProgress((int) ((group_num + ((recordRound.current_index % 20) + 1) * (20.0f / current_group_size)) * 3000));

                List<ResourceWord> resourceWords = ResourceWord.find(ResourceWord.class, "book_id = ? and word_id = ? ", book_id, word_id);
                if (resourceWords != null && resourceWords.size() > 0) {
                    // A word not remembered drops back to is_handled 0. Promotion to 1 needs
                    // either round 1 with the word still at -1, or a round above 4 whose last
                    // forgotten record is more than 3 rounds back. For example, round 6 with the
                    // last forget in round 2 gives 6 - 2 = 4 > 3, so the word is promoted; rounds
                    // 2 to 4 never promote.
                    if (is_remembered == 0) {
                        resourceWords.get(0).is_handled = 0;
                        resourceWords.get(0).update();
                        rw.is_handled = 0;
                        rw.update();
                    } else if (is_remembered == 1 && resourceWords.get(0).is_handled != 1) {
                        if (recordRound.round_num == 1 && resourceWords.get(0).is_handled == -1) {
                            resourceWords.get(0).is_handled = 1;
                            resourceWords.get(0).update();
                            rw.is_handled = 1;
                            rw.update();
                        } else if (recordRound.round_num > 4) {
                            // Ordered by round_num descending, so the first row is the latest
                            // round in which this word was not remembered. With no such row the
                            // word is not promoted.
                            List<RecordWord> recordWordList = RecordWord.findWithQuery(RecordWord.class, "select * from record_word where word_id = ? and book_id = ? and is_remembered = 0 order by round_num desc", word_id, book_id);
                            if (recordWordList != null && recordWordList.size() > 0) {
                                if (recordRound.round_num - recordWordList.get(0).round_num > 3) {
                                    resourceWords.get(0).is_handled = 1;
                                    resourceWords.get(0).update();
                                    rw.is_handled = 1;
                                    rw.update();
                                }
                            }
                        }
                    }
                }
                // farthest_index only ever grows, so rewinding for review does not lower it.
                current_index++;
                recordRound.current_index = current_index;
                if (current_index > recordRound.farthest_index) {
                    recordRound.farthest_index = current_index;
                }
                recordRound.update();
            }
            // Three entries left triggers loading the next group's batch.
            if (wordDatas.size() == 3) {
                getData(wordlist_num * 200 + (group_num + 1) * 20);
            }
            startTime = System.currentTimeMillis();
            seconds_used = 0l;
            show_zh = 0;
            // Resetting the correction label's colour lets the new top card be reported through
            // the popup.
            mCavilTxt.setTextColor(UIUtils.getColor(R.color.color_222222));
            if (user_choice == 0) {
                tipView.showTip(CardTipView.CardTipType.LeftSlideCardTip);
            } else {
                tipView.showTip(CardTipView.CardTipType.RightSlideCardTip);
            }
        }
    }

    /**
     * Single-word version of swipeCard, with the same marker and mastery rules. In addition, it
     * sets isCanSwipe back to true, refills when five cards remain, and shows the tip and resets
     * the correction label only when the word has a ResourceWord row.
     */
    private void swipeCard(ResourceWordMirror resourceWord, int user_choice) {
        if (resourceWord.card_type != 0) {
            isNext = false;
            current_group_size = words.size();
            // Review rewinds to the start of the word list, as in the multi-word version.
            if (isReview) {
                recordRound.current_index = wordlist_num * 200;
                recordRound.update();
                datas.clear();
                wordDatas.clear();
                initializeData();
                isReview = false;
            } else {
                if (resourceWord.card_type == 1) {
                    recordRound.group_time = recordRound.round_time;
                    recordRound.update();
                } else if (resourceWord.card_type == 2) {
                    recordRound.wordlist_time = recordRound.round_time;
                    recordRound.group_time = recordRound.round_time;
                    recordRound.update();
                }
                // Moves to the next group's segment, or rebuilds the segments for the next word
                // list after the last group.
                if (group_num < group_size - 1) {
                    mBar.setProgress((group_num + 1) * 3000);
                    upProgress(0);
                    for (int i = 0; i < mLineContainer.getChildCount(); i++) {
                        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mLineContainer.getChildAt(i).getLayoutParams();
                        if (i != group_num + 1) {
                            ll.weight = 1;
                        } else if (i == group_num + 1) {
                            ll.weight = 20;
                        }
                        mLineContainer.getChildAt(i).setLayoutParams(ll);
                    }
                    wordlist_num = current_index / 200;
                    group_num = (current_index - wordlist_num * 200) / 20;
                } else if (group_num == group_size - 1) {
                    setProgressData();
                    mBar.setProgress(group_num * 3000);
                    mBar.setSecondaryProgress((int) ((group_num + (recordRound.current_index % 20) * (20.0f / current_group_size)) * 3000));
                }
                isCanSwipe = true;
                startTime = System.currentTimeMillis();
            }

        } else {
            word_id = resourceWord.word_id;
            int is_remembered = 0;
            // Measured from startTime, which is set when the previous card left or when the
            // activity resumed.
            seconds_used = System.currentTimeMillis() - startTime;
            if (seconds_used <= Constans.REMEMBER_TIME && user_choice == 1) {
                is_remembered = 1;
            }
            RecordWord recordWord = new RecordWord(book_id, word_id, recordRound.round_num, String.valueOf(seconds_used), user_choice, is_remembered, show_zh);
            recordWord.save();
            wordlist_num = current_index / 200;
            group_num = (current_index - wordlist_num * 200) / 20;
            // The bar moves one word before current_index advances, so it uses the index of the
            // word just answered.
            upProgress((int) ((group_num + ((recordRound.current_index % 20) + 1) * (20.0f / current_group_size)) * 3000));
            current_index++;
            recordRound.current_index = current_index;
            if (current_index > recordRound.farthest_index) {
                recordRound.farthest_index = current_index;
            }
            recordRound.round_time = recordRound.round_time + seconds_used;
            recordRound.update();
            startTime = System.currentTimeMillis();
            seconds_used = 0l;
            show_zh = 0;
            // Five cards left triggers loading the next group's batch.
            if (datas.size() == 5) {
                getData(wordlist_num * 200 + (group_num + 1) * 20);
            }
            // Mastery update, following the same rules as in the multi-word version.
            List<ResourceWord> resourceWords = ResourceWord.find(ResourceWord.class, "book_id = ? and word_id = ? ", book_id, word_id);
            if (resourceWords != null && resourceWords.size() > 0) {
                if (is_remembered == 0) {
                    resourceWords.get(0).is_handled = 0;
                    resourceWords.get(0).update();
                    resourceWord.is_handled = 0;
                    resourceWord.update();
                } else if (is_remembered == 1 && resourceWords.get(0).is_handled != 1) {
                    if (recordRound.round_num == 1 && resourceWords.get(0).is_handled == -1) {
                        resourceWords.get(0).is_handled = 1;
                        resourceWords.get(0).update();
                        resourceWord.is_handled = 1;
                        resourceWord.update();
                    } else if (recordRound.round_num > 4) {
                        // Latest round in which this word was forgotten; promotion needs a gap of
                        // more than three rounds.
                        List<RecordWord> recordWordList = RecordWord.findWithQuery(RecordWord.class, "select * from record_word where word_id = ? and book_id = ? and is_remembered = 0 order by round_num desc", word_id, book_id);
                        if (recordWordList != null && recordWordList.size() > 0) {
                            if (recordRound.round_num - recordWordList.get(0).round_num > 3) {
                                resourceWords.get(0).is_handled = 1;
                                resourceWords.get(0).update();
                                resourceWord.is_handled = 1;
                                resourceWord.update();
                            }
                        }
                    }
                }
                mCavilTxt.setTextColor(UIUtils.getColor(R.color.color_222222));
                isCanSwipe = true;
                if (user_choice == 0) {
                    tipView.showTip(CardTipView.CardTipType.LeftSlideCardTip);
                }else {
                    tipView.showTip(CardTipView.CardTipType.RightSlideCardTip);
                }
            }else {
                isCanSwipe = true;
            }
        }
    }

    private CardLayoutManager cardLayoutManager;
    /**
     * The flip animators are shared by all cards; a card's tap handler retargets them before
     * starting. Clicks on the list are turned off when the out animation starts and back on when
     * the in animation ends, so a flip is not interrupted.
     */
    private void setAnimators() {
        mRightOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_out);
        mLeftInSet = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.anim_in);
        mRightOutSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mRecycleView.setClickable(false);
            }
        });
        mLeftInSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRecycleView.setClickable(true);
            }
        });
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Item-click callback. CardActivity uses it to set show_zh when a word card is flipped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }


    /**
     * Binds a card from the active list into the front and back containers of an item_card view.
     * Marker cards get an end-of-group, end-of-word-list or end-of-round panel; word cards get a
     * front and back CardView, or a CardWordsView in multi-word mode.
     */
    private class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

        private OnItemClickListener itemClickListener;

        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_card, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // Holders are reused, so old content is cleared and swiping, button clicks and the
            // menu are enabled again. A marker on top then turns off what it needs.
            viewHolder.mContainer.removeAllViews();
            viewHolder.mBackContainer.removeAllViews();
            cardCallback.isCanSwipe(true);
            canClick = true;
            mMenu.setClickable(true);
            if (isNotSingle) {
                if (wordDatas.get(position).size() == 1 && wordDatas.get(position).get(0).card_type != 0) {
                    if (position == 0) {
                        // While any marker is the top card, the menu cannot be opened.
                        mMenu.setClickable(false);
                    }
                    // Posts the group's study time in seconds, (round_time - group_time) / 1000 +
                    // 1. For example, 125300 and 5000 give 120300 / 1000 + 1 = 121.
                    if (position == 0 && round_time != recordRound.round_time) {
                        round_time = recordRound.round_time;
                        UrlParams urlParams = new UrlParams();
                        urlParams.add("length", "" + ((recordRound.round_time - recordRound.group_time)/ 1000 + 1));
                        Map<String, String> params = urlParams.getUrlParams();
                        HttpResponse.get().post(Constans.INCREASE_TIME, params, new GsonResponseHandler<IncreaseTimeModel>(){
                            @Override
                            public void onSuccess(int statusCode, IncreaseTimeModel response) {
                                Calendar now = Calendar.getInstance();
                                if (Long.valueOf(response.time_length) > 0) {
                                    // The daily total key is MAIN_TIME_EVERYDAY followed by year,
                                    // 1-based month and day, without padding. A positive
                                    // time_length from the server replaces the stored value,
                                    // converted to milliseconds.
                                    PreferenceUtil.getPreference(CardActivity.this).put(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH), Long.valueOf(response.time_length)*1000);
                                } else {
                                    // Otherwise the group's time, rounded to whole seconds, is
                                    // added to the stored daily total, (t + round_time -
                                    // group_time) / 1000 + 1 seconds, and saved back in
                                    // milliseconds.
                                    long t = PreferenceUtil.getPreference(CardActivity.this).getLong(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH));
                                    PreferenceUtil.getPreference(CardActivity.this).put(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH), (((recordRound.round_time+t) - recordRound.group_time)/ 1000 + 1)*1000);
                                }
                                onResumeTime = System.currentTimeMillis();
                            }

                            @Override
                            public void onFailure(int statusCode, String error_msg) {
                                Calendar now = Calendar.getInstance();
                                // On failure, the same local addition is made.
                                long t = PreferenceUtil.getPreference(CardActivity.this).getLong(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH));
                                PreferenceUtil.getPreference(CardActivity.this).put(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH), (((recordRound.round_time+t) - recordRound.group_time)/ 1000 + 1)*1000);
                            }
                        });
                    }
                    View v;
                    if (wordDatas.get(position).get(0).card_type == 3) {
                        // At the top of the stack, the round-end card fills the bar and turns off
                        // swiping and the bottom buttons. A copy further down the stack gets its
                        // view inflated but not attached, so its card stays empty.
                        if(position == 0) {
                            mBar.setSecondaryProgress(mBar.getMax());
                            cardCallback.isCanSwipe(false);
                            canClick = false;
                        }
                        v = View.inflate(CardActivity.this, R.layout.view_round_end, null);
                        if (position != 0) {
                            return;
                        }
                        TextView titleTxt = (TextView) v.findViewById(R.id.view_round_end_textView);
                        TextView unLearnTxt = (TextView) v.findViewById(R.id.view_round_end_unlearn_textView);
                        TextView timeTxt = (TextView) v.findViewById(R.id.view_round_end_time_textView);
                        TextView learnTxt = (TextView) v.findViewById(R.id.view_round_end_learned_textView);
                        TextView reviewTxt = (TextView) v.findViewById(R.id.view_round_end_review_button);
                        TextView backMainTxt = (TextView) v.findViewById(R.id.view_round_end_back_button);

                        // Unlearned is every word of the book not yet at is_handled 1; the learned
                        // figure shown is total_num minus that.
                        int learnedNum = (int) ResourceWord.count(ResourceWord.class, "book_id = ? and is_handled = 1", new String[]{book_id});
                        int totalNum = (int) ResourceWord.count(ResourceWord.class, "book_id = ? ", new String[]{book_id});
                        unLearnTxt.setText(String.valueOf(totalNum - learnedNum));
                        learnTxt.setText(String.valueOf(recordRound.total_num-(totalNum - learnedNum)));
                        // Minutes are shown as whole minutes plus one: 125300 ms gives 125300 /
                        // 60000 + 1 = 3.
                        timeTxt.setText("" + (recordRound.round_time/60000 + 1));
                        titleTxt.setText("第 " + recordRound.round_num + " 轮已完成！");
                        reviewTxt.setText("回顾WL" + (wordlist_num + 1));
                        // Review sets isReview before the programmatic right swipe, so onSwiped
                        // lets the marker through and swipeCard rewinds the word list.
                        reviewTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isReview = true;
                                cardCallback.toRight(mRecycleView);
                            }
                        });
                        backMainTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                    } else if (wordDatas.get(position).get(0).card_type == 2) {
                        // Word-list-end card: same top-of-stack lock as the round end, and nothing
                        // is attached below the top.
                        if(position == 0) {
                            cardCallback.isCanSwipe(false);
                            canClick = false;
                        }
                        v = View.inflate(CardActivity.this, R.layout.view_wordlist_end, null);
                        if (position != 0) {
                            return;
                        }
                        TextView titleTxt = (TextView) v.findViewById(R.id.view_wordList_end_title);
                        TextView unLearnTxt = (TextView) v.findViewById(R.id.view_wordList_end_unlearned_textView);
                        TextView timeTxt = (TextView) v.findViewById(R.id.view_wordList_end_time_textView);
                        TextView learnTxt = (TextView) v.findViewById(R.id.view_wordList_end_learned_textView);
                        TextView reviewTxt = (TextView) v.findViewById(R.id.view_wordList_end_review_button);
                        TextView nextTxt = (TextView) v.findViewById(R.id.view_wordList_end_nextwl_button);

                        String db_name = "resource_word_mirror_" + book_id;
                        // Finds the id range of the current word list's 200 words, then counts
                        // this book's unlearned words in that range. An empty list leaves the count
                        // at 0.
                        List<ResourceWordMirror> wordListWords = ResourceWordMirror.findWithQuery(ResourceWordMirror.class, "select * from " + db_name + " order by id asc limit ?,200", "" + wordlist_num * 200);
                        int unLearnNum = 0;
                        if (wordListWords != null && wordListWords.size() > 0) {
                            unLearnNum = (int) ResourceWord.count(ResourceWord.class, "book_id = ? and is_handled = 0 and id >= ? and id <= ?", new String[]{book_id, String.valueOf(wordListWords.get(0).id), String.valueOf(wordListWords.get(wordListWords.size() - 1).id)});
                        }
                        unLearnTxt.setText(String.valueOf(unLearnNum));
                        // The learned figure assumes a full 200-word list.
                        learnTxt.setText(String.valueOf(200 - unLearnNum));
                        // Time since the last word-list boundary, in minutes plus one.
                        timeTxt.setText("" + ((recordRound.round_time - recordRound.wordlist_time)/ 60000 + 1));
                        titleTxt.setText("WordList " + (wordlist_num + 1) + " 完成！");
                        reviewTxt.setText("回顾WL" + (wordlist_num + 1));
                        nextTxt.setText("进入WL" + (wordlist_num + 2));
                        reviewTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isReview = true;
                                cardCallback.toRight(mRecycleView);
                            }
                        });
                        nextTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // isNext lets the following right swipe pass the marker gate in
                                // onSwiped.
                                isNext = true;
                                cardCallback.toRight(mRecycleView);
                            }
                        });
                    } else {
                        // Group-end card. It does not lock swiping, and its button just swipes it
                        // right. The time shown is seconds since group_time, plus one.
                        v = View.inflate(CardActivity.this, R.layout.view_group_end, null);
                        TextView timeTxt = (TextView) v.findViewById(R.id.view_group_end_time_textView);
                        TextView numTxt = (TextView) v.findViewById(R.id.view_group_end_word_end_num);
                        // group_num is 0-based, so 1 is added.
                        numTxt.setText("完成了" + (group_num + 1) + "组");
                        TextView nextTxt = (TextView) v.findViewById(R.id.view_group_end_nextGroup);

                        timeTxt.setText("" + ((recordRound.round_time - recordRound.group_time)/ 1000 + 1));
                        nextTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cardCallback.toRight(mRecycleView);
                            }
                        });
                    }
                    // A holder left flipped has its front container at 180 degrees. The panel then
                    // goes on the back container, turned to 0 so it faces the user; otherwise it
                    // goes on the front, with the back kept at 180.
                    if (viewHolder.mContainer.getRotationY() == 180f) {
                            viewHolder.mBackContainer.addView(v);
                            if (viewHolder.mBackContainer.getRotationY() == 180f) {
                                viewHolder.mBackContainer.setRotationY(0f);
                            }
                    } else {
                            viewHolder.mContainer.addView(v);
                            if (viewHolder.mBackContainer.getRotationY() == 0f) {
                                viewHolder.mBackContainer.setRotationY(180f);
                            }
                    }
                } else {
                    // One view shows the whole chunk; its slot clicks do nothing here.
                    CardWordsView wordsView = new CardWordsView(CardActivity.this, wordDatas.get(position), new CardWordsView.OnViewClickListener() {
                        @Override
                        public void onItemClick(int slot) {
                        }
                    });
                    if (viewHolder.mContainer.getRotationY() == 180f) {
                            viewHolder.mBackContainer.addView(wordsView);
                            if (viewHolder.mBackContainer.getRotationY() == 180f) {
                                viewHolder.mBackContainer.setRotationY(0f);
                            }
                    } else {
                            viewHolder.mContainer.addView(wordsView);
                            if (viewHolder.mBackContainer.getRotationY() == 0f) {
                                viewHolder.mBackContainer.setRotationY(180f);
                            }
                    }
                }
            } else {
                // Single-word binding. Markers follow the same rules as in multi-word mode.
                if (datas.get(position).card_type != 0) {
                    if (position == 0) {
                        mMenu.setClickable(false);
                    }
                    if (position == 0 && round_time != recordRound.round_time) {
                        round_time = recordRound.round_time;
                        UrlParams urlParams = new UrlParams();
                        urlParams.add("length", "" + ((recordRound.round_time - recordRound.group_time)/ 1000 + 1));
                        Map<String, String> params = urlParams.getUrlParams();
                        HttpResponse.get().post(Constans.INCREASE_TIME, params, new GsonResponseHandler<IncreaseTimeModel>(){
                            @Override
                            public void onSuccess(int statusCode, IncreaseTimeModel response) {
                                Calendar now = Calendar.getInstance();
                                if (Long.valueOf(response.time_length) > 0) {
                                    PreferenceUtil.getPreference(CardActivity.this).put(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH), Long.valueOf(response.time_length)*1000);
                                } else {
                                    long t = PreferenceUtil.getPreference(CardActivity.this).getLong(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH));
                                    PreferenceUtil.getPreference(CardActivity.this).put(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH), (((recordRound.round_time+t) - recordRound.group_time)/ 1000 + 1)*1000);
                                }
                                onResumeTime = System.currentTimeMillis();
                            }

                            @Override
                            public void onFailure(int statusCode, String error_msg) {
                                Calendar now = Calendar.getInstance();
                                long t = PreferenceUtil.getPreference(CardActivity.this).getLong(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH));
                                PreferenceUtil.getPreference(CardActivity.this).put(Constans.MAIN_TIME_EVERYDAY +now.get(Calendar.YEAR)+ (now.get(Calendar.MONTH) + 1)+now.get(Calendar.DAY_OF_MONTH), (((recordRound.round_time+t) - recordRound.group_time)/ 1000 + 1)*1000);
                            }
                        });
                    }
                    View v;
                    if (datas.get(position).card_type == 3) {
                        if(position == 0) {
                            mBar.setSecondaryProgress(mBar.getMax());
                            cardCallback.isCanSwipe(false);
                            canClick = false;
                        }
                        v = View.inflate(CardActivity.this, R.layout.view_round_end, null);
                        if (position != 0) {
                            return;
                        }
                        TextView titleTxt = (TextView) v.findViewById(R.id.view_round_end_textView);
                        TextView unLearnTxt = (TextView) v.findViewById(R.id.view_round_end_unlearn_textView);
                        TextView timeTxt = (TextView) v.findViewById(R.id.view_round_end_time_textView);
                        TextView learnTxt = (TextView) v.findViewById(R.id.view_round_end_learned_textView);
                        TextView reviewTxt = (TextView) v.findViewById(R.id.view_round_end_review_button);
                        TextView backMainTxt = (TextView) v.findViewById(R.id.view_round_end_back_button);

                        int learnedNum = (int) ResourceWord.count(ResourceWord.class, "book_id = ? and is_handled = 1", new String[]{book_id});
                        int totalNum = (int) ResourceWord.count(ResourceWord.class, "book_id = ? ", new String[]{book_id});
                        unLearnTxt.setText(String.valueOf(totalNum - learnedNum));
                        learnTxt.setText(String.valueOf(recordRound.total_num-(totalNum - learnedNum)));
                        timeTxt.setText("" + (recordRound.round_time/ 60000 + 1));
                        titleTxt.setText("第 " + recordRound.round_num + " 轮已完成！");
                        reviewTxt.setText("回顾WL" + (wordlist_num + 1));
                        reviewTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isReview = true;
                                cardCallback.toRight(mRecycleView);
                            }
                        });
                        backMainTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                    } else if (datas.get(position).card_type == 2) {
                        if(position == 0) {
                            cardCallback.isCanSwipe(false);
                            canClick = false;
                        }
                        v = View.inflate(CardActivity.this, R.layout.view_wordlist_end, null);
                        if (position != 0) {
                            return;
                        }
                        TextView titleTxt = (TextView) v.findViewById(R.id.view_wordList_end_title);
                        TextView unLearnTxt = (TextView) v.findViewById(R.id.view_wordList_end_unlearned_textView);
                        TextView timeTxt = (TextView) v.findViewById(R.id.view_wordList_end_time_textView);
                        TextView learnTxt = (TextView) v.findViewById(R.id.view_wordList_end_learned_textView);
                        TextView reviewTxt = (TextView) v.findViewById(R.id.view_wordList_end_review_button);
                        TextView nextTxt = (TextView) v.findViewById(R.id.view_wordList_end_nextwl_button);

                        String db_name = "resource_word_mirror_" + book_id;
                        List<ResourceWordMirror> wordListWords = ResourceWordMirror.findWithQuery(ResourceWordMirror.class, "select * from " + db_name + " order by id asc limit ?,200", "" + wordlist_num * 200);
                        int unLearnNum = 0;
                        if (wordListWords != null && wordListWords.size() > 0) {
                            unLearnNum = (int) ResourceWord.count(ResourceWord.class, "book_id = ? and is_handled = 0 and id >= ? and id <= ?", new String[]{book_id, String.valueOf(wordListWords.get(0).id), String.valueOf(wordListWords.get(wordListWords.size() - 1).id)});
                        }
                        unLearnTxt.setText(String.valueOf(unLearnNum));
                        learnTxt.setText(String.valueOf(200 - unLearnNum));
                        timeTxt.setText("" + ((recordRound.round_time - recordRound.wordlist_time)/ 60000 + 1));
                        titleTxt.setText("WordList " + (wordlist_num + 1) + " 完成！");
                        reviewTxt.setText("回顾WL" + (wordlist_num + 1));
                        nextTxt.setText("进入WL" + (wordlist_num + 2));
                        reviewTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isReview = true;
                                cardCallback.toRight(mRecycleView);
                            }
                        });
                        nextTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isNext = true;
                                cardCallback.toRight(mRecycleView);
                            }
                        });
                    } else {
                        v = View.inflate(CardActivity.this, R.layout.view_group_end, null);
                        TextView timeTxt = (TextView) v.findViewById(R.id.view_group_end_time_textView);
                        TextView nextTxt = (TextView) v.findViewById(R.id.view_group_end_nextGroup);
                        TextView numTxt = (TextView) v.findViewById(R.id.view_group_end_word_end_num);
                        numTxt.setText("完成了" + (group_num + 1) + "组");

                        timeTxt.setText("" + ((recordRound.round_time - recordRound.group_time)/ 1000 + 1));
                        nextTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cardCallback.toRight(mRecycleView);
                            }
                        });
                    }
                    // The side that faces the user is chosen the same way as for multi-word
                    // markers.
                    if (viewHolder.mContainer.getRotationY() == 180f) {
                            viewHolder.mBackContainer.addView(v);

                            if (viewHolder.mBackContainer.getRotationY() == 180f) {
                                viewHolder.mBackContainer.setRotationY(0f);
                            }
                    } else {
                            viewHolder.mContainer.addView(v);

                            if (viewHolder.mBackContainer.getRotationY() == 0f) {
                                viewHolder.mBackContainer.setRotationY(180f);
                            }
                    }
                    // Replacing the back container's listener with an empty one removes a flip
                    // handler left from a word card that used this holder before.
                    viewHolder.mBackContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                } else {
                    // A camera distance of 16000 scaled by screen density keeps the Y-axis flip
                    // from looking distorted close to the lens.
                    int distance = 8000 * 2;
                    float scale = getResources().getDisplayMetrics().density * distance;
                    viewHolder.mContainer.setCameraDistance(scale);
                    viewHolder.mBackContainer.setCameraDistance(scale);
                    // Front (true) and back (false) views of the same word; their sound listeners
                    // update both views' icons together so the two faces match.
                    final CardView frontView = new CardView(CardActivity.this, datas.get(position), true);
                    final CardView backView = new CardView(CardActivity.this, datas.get(position), false);

                    frontView.setListener(new CardView.SoundListener() {
                        @Override
                        public void playSound(Boolean play) {
                            frontView.changeSoundImg(play);
                            backView.changeSoundImg(play);
                        }
                    });
                    backView.setListener(new CardView.SoundListener() {
                        @Override
                        public void playSound(Boolean play) {
                            frontView.changeSoundImg(play);
                            backView.changeSoundImg(play);
                        }
                    });
                    // In a holder still flipped from an earlier card, the sides are swapped so the
                    // front view faces the user.
                    if (viewHolder.mContainer.getRotationY() == 180f) {
                            viewHolder.mContainer.addView(backView);
                            viewHolder.mBackContainer.addView(frontView);
                            if (viewHolder.mBackContainer.getRotationY() == 180f) {
                                viewHolder.mBackContainer.setRotationY(0f);
                            }
                    } else {
                            viewHolder.mContainer.addView(frontView);
                            viewHolder.mBackContainer.addView(backView);
                            if (viewHolder.mBackContainer.getRotationY() == 0f) {
                                viewHolder.mBackContainer.setRotationY(180f);
                            }
                    }
                    // Sound plays automatically only for the top card, in single-word mode, with
                    // automatic sound on.
                    if (position == 0 && !isNotAutomatic && !isNotSingle) {
                        frontView.playSound(datas.get(position));
                    }
                    // A tap flips the card with the shared animators, starting from whichever
                    // container faces the user. On the first tap (show_zh 0), both faces start a
                    // breathing animation. When the back face's animation ends, the card is swiped
                    // left automatically and the countdown tip is shown.
                    viewHolder.mBackContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (show_zh == 0) {
                                backView.startBreath();
                                frontView.startBreath();
                                backView.mBackBreath.addListener(new BreathLightAnimateView.Listener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        cardCallback.toLeft(mRecycleView);
                                        tipView.showTip(CardTipView.CardTipType.CountDownCardTip);
                                    }
                                });


                            }
                            if (viewHolder.mContainer.getRotationY() == 180f) {
                                mRightOutSet.setTarget(viewHolder.mBackContainer);
                                mLeftInSet.setTarget(viewHolder.mContainer);

                                mRightOutSet.start();
                                mLeftInSet.start();
                            } else {
                                mRightOutSet.setTarget(viewHolder.mContainer);
                                mLeftInSet.setTarget(viewHolder.mBackContainer);
                                mRightOutSet.start();
                                mLeftInSet.start();
                            }
                            // The item listener runs after the show_zh check, so the check above
                            // still sees 0 on the first tap and 1 on later ones.
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(position);
                            }
                        }
                    });
                }
            }

        }

        @Override
        public int getItemCount() {
            return isNotSingle ? wordDatas.size() : datas.size();
        }

        /**
         * Both containers use hardware layers, so the rotation animations redraw cached layers
         * instead of redrawing the card content on every frame.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout mContainer;
            public RelativeLayout mBackContainer;

            public ViewHolder(final View view) {
                super(view);

                mContainer = (RelativeLayout) view.findViewById(R.id.item_card_view);
                mContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mBackContainer = (RelativeLayout) view.findViewById(R.id.item_card_view_back);
                mBackContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            }
        }
    }

    /**
     * Builds the menu popup: a switch for automatic sound, a switch for multi-word mode and a
     * button that reports the top card's words as faulty. The sound switch shows off whenever
     * multi-word mode is on.
     */
    private void initPopView() {
        View popupView = UIUtils.getView(this, R.layout.view_pop_layout, null);
        LinearLayout mCavilContainer = (LinearLayout) popupView.findViewById(R.id.view_pop_view_cavil_container);
        final ImageView mPopSoundImg = (ImageView) popupView.findViewById(R.id.view_pop_view_sound);
        final ImageView mPopWordImg = (ImageView) popupView.findViewById(R.id.view_pop_view_words);
        StateListDrawable drawable = DrawableUtil.newSelector(this,
                R.drawable.btn_common_single_n,
                R.drawable.btn_common_single_p,
                R.drawable.btn_common_single_n,
                R.drawable.btn_common_single_p
        );
        mCavilContainer.setBackgroundDrawable(drawable);
        mCavilTxt = (TextView) popupView.findViewById(R.id.view_pop_view_cavil_txt);
        RelativeLayout mPopContainer = (RelativeLayout) popupView.findViewById(R.id.view_pop_view_container);
        if (isNotAutomatic) {
            mPopSoundImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_n);
        } else {
            if(isNotSingle) {
                mPopSoundImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_n);
            }else {
                mPopSoundImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_p);
            }
        }

        if (isNotSingle) {
            mPopWordImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_p);
        } else {
            mPopWordImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_n);
        }
        // The initial size is replaced by full-screen size. With a background drawable and outside
        // touch on, a tap outside the content or Back dismisses the popup.
        popWinSel = new PopupWindow(popupView, UIUtils.dip2px(200), UIUtils.dip2px(150));
        popWinSel.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popWinSel.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popWinSel.setBackgroundDrawable(new ColorDrawable());
        popWinSel.setTouchable(true);
        popWinSel.setOutsideTouchable(true);
        popWinSel.setFocusable(true);
        // Back closes the popup without the container's click, so the mode change is applied on
        // dismiss as well.
        popWinSel.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                closePopWinSel();
            }
        });
        // A tap on the dim area around the content closes the popup and applies any mode change.
        mPopContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopWinSel();
            }
        });
        // Reads the stored preference instead of isNotSingle, because a mode change made in this
        // popup only reaches the field when the popup closes. In multi-word mode the toggle
        // refuses with a toast.
        mPopSoundImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtil.getPreference(CardActivity.this).getBoolean(Constans.NOT_SINGLE)) {
                    Toast.makeText(CardActivity.this, "一卡多词不支持自动发音", Toast.LENGTH_SHORT).show();
                }else {
                    if (isNotAutomatic) {
                        isNotAutomatic = false;
                        PreferenceUtil.getPreference(CardActivity.this).put(Constans.NOT_AUTOMATIC, false);
                        mPopSoundImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_p);
                    } else {
                        isNotAutomatic = true;
                        PreferenceUtil.getPreference(CardActivity.this).put(Constans.NOT_AUTOMATIC, true);
                        mPopSoundImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_n);
                    }
                }
            }
        });
        // Writes only the preference and the switch images. Reloading the cards in the new mode
        // happens in closePopWinSel.
        mPopWordImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtil.getPreference(CardActivity.this).getBoolean(Constans.NOT_SINGLE)) {
                    PreferenceUtil.getPreference(CardActivity.this).put(Constans.NOT_SINGLE, false);
                    mPopWordImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_n);
                    if (isNotAutomatic) {
                        mPopSoundImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_n);
                    } else {
                        mPopSoundImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_p);

                    }

                } else {
                    PreferenceUtil.getPreference(CardActivity.this).put(Constans.NOT_SINGLE, true);
                    mPopWordImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_p);
                    mPopSoundImg.setImageResource(R.mipmap.btn_popupwindow_switchbutton_n);
                }
            }
        });
        mCavilContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grey label colour marks that the top card was already reported; swipeCard
                // resets it when a card is answered.
                if (mCavilTxt.getCurrentTextColor() != UIUtils.getColor(R.color.color_888888)) {
                    UrlParams urlParams = new UrlParams();
                    List<String> word_ids = new ArrayList<>();
                    if (isNotSingle) {
                        // Marker entries have no word_id, so a marker on top sends an empty list.
                        for (ResourceWordMirror mirror : wordDatas.get(0)) {
                            if (!TextUtils.isEmpty(mirror.word_id)) {
                                word_ids.add(mirror.word_id);
                            }
                        }
                    } else {
                        if (datas != null) {
                                if (!TextUtils.isEmpty(datas.get(0).word_id)) {
                                    word_ids.add(datas.get(0).word_id);
                                }
                        }
                    }
                    // The ids are sent as a JSON array string in the word_ids parameter.
                    urlParams.add("word_ids", JSON.toJSONString(word_ids));
                    Map<String, String> params = urlParams.getUrlParams();
                    HttpResponse.get().post(Constans.SUBMIT_WORD_FAULT, params, new GsonResponseHandler<BaseResponseModel>() {
                        @Override
                        public void onSuccess(int statusCode, BaseResponseModel response) {
                            Toast.makeText(CardActivity.this, "单词纠错上传成功！", Toast.LENGTH_SHORT).show();
                            mCavilTxt.setTextColor(UIUtils.getColor(R.color.color_888888));
                        }

                        @Override
                        public void onFailure(int statusCode, String error_msg) {
                            Toast.makeText(CardActivity.this, error_msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // A repeat tap after a successful report shows the same success toast without
                    // posting again.
                    Toast.makeText(CardActivity.this, "单词纠错上传成功！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showPopWinSel() {
        if (popWinSel != null && !popWinSel.isShowing()) {
            // mBack supplies the window to attach to; the popup fills the screen from the top-left
            // corner.
            popWinSel.showAtLocation(mBack, Gravity.LEFT | Gravity.TOP, 0, 0);
        }
    }

    /**
     * Runs from a container tap and again from the dismiss listener; the isShowing check makes the
     * second call skip dismiss.
     */
    private void closePopWinSel() {
        if (popWinSel != null && popWinSel.isShowing()) {
            popWinSel.dismiss();
        }
        // When the mode preference changed, both lists and the loading flags are reset. Cards are
        // then reloaded in the new mode from the start of the current group.
        if(isNotSingle != PreferenceUtil.getPreference(this).getBoolean(Constans.NOT_SINGLE)){
            isNotSingle = PreferenceUtil.getPreference(this).getBoolean(Constans.NOT_SINGLE);
            wordDatas.clear();
            datas.clear();
            isEnd = false;
            isReview = false;
            adapter.notifyDataSetChanged();
            // Detaching and reattaching the adapter makes the RecyclerView rebuild its item views
            // for the new mode.
            mRecycleView.setAdapter(null);
            mRecycleView.setAdapter(adapter);
            getData(wordlist_num * 200 + group_num * 20);
        }
    }

    /**
     * Animates the secondary progress from its current value to the target over 50 ms; progress 0
     * rewinds it when a group ends.
     */
    private void upProgress(int progress) {
        int nowPro = mBar.getSecondaryProgress();
        ValueAnimator va = ValueAnimator.ofInt(nowPro, progress);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int p = (int) valueAnimator.getAnimatedValue();
                mBar.setSecondaryProgress(p);
            }
        });
        va.setDuration(50);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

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
}
