/*
 * Shows one book as a cover image that the user can expand into a detail card and then choose as
 * the active book. Tapping the cover slides it off to the left and grows the card, which then
 * shows the name, description, close icon and button. The close icon reverses both steps. The
 * button compares the book with the book ID stored in preferences: it opens the main screen,
 * downloads the book, or first asks whether to switch books. The switch prompt and the download
 * progress sheet both use the same dialog field, so only the newest one can be dismissed from
 * here.
 */
package com.bralavia.nianlun.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.activity.BookActivity;
import com.bralavia.nianlun.activity.MainActivity;
import com.bralavia.nianlun.activity.SettingActivity;
import com.bralavia.nianlun.base.BaseFragment;
import com.bralavia.nianlun.base.Constans;
import com.bralavia.nianlun.base.UrlParams;
import com.bralavia.nianlun.db.RecordRound;
import com.bralavia.nianlun.dialog.BottomDialog;
import com.bralavia.nianlun.model.BaseResponseModel;
import com.bralavia.nianlun.model.BookListItemModel;
import com.bralavia.nianlun.utils.ActivityStackManager;
import com.bralavia.nianlun.utils.GlideApp;
import com.bralavia.nianlun.utils.PreferenceUtil;
import com.bralavia.nianlun.utils.UIUtils;
import com.bralavia.nianlun.utils.UserManager;
import com.bralavia.nianlun.view.BottomProgressView;
import com.bralavia.nianlun.view.SwitchBookView;
import com.yang.sdk.okhttp.HttpResponse;
import com.yang.sdk.okhttp.response.GsonResponseHandler;

import java.util.List;
import java.util.Map;

/**
 * Reads its book from the arguments bundle, so it should be created through newInstance.
 */
public class BookItemFragment extends BaseFragment {
    private ImageView mImg;
    private ImageView mClose;
    private ImageView mBookBg;
    private TextView mName;
    private TextView mDes;
    private Button mBtn;

    /**
     * The inflated root. createView sets it before initView looks up children in it, and onDestroy
     * clears it.
     */
    private View view;
    private BookListItemModel model;
    private Bitmap mBitmap;
    private RelativeLayout mContainer;
    /**
     * Holds whichever bottom sheet was shown last: the switch prompt from selectBook or the
     * progress sheet from downloadBook.
     */
    private BottomDialog mDialog;

    /**
     * Puts the model in the arguments bundle under "model", where createView reads it back.
     * initData and selectBook read the model's fields, so the model has to be there.
     */
    public static BookItemFragment newInstance(BookListItemModel model) {
        BookItemFragment newFragment = new BookItemFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("model", model);
        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the root layout's own layout params are not applied from
        // a container.
        view = LayoutInflater.from(context).inflate(R.layout.item_book, null);
        Bundle b = getArguments();
        if (b != null) {
            model = (BookListItemModel) b.getSerializable("model");
        }
        // initView has to run first because initData writes into the views it finds.
        initView();
        initData();
        return view;
    }

    private void initView() {
        mImg = view.findViewById(R.id.item_book_img);
        mContainer = view.findViewById(R.id.item_book_container);
        mName = view.findViewById(R.id.item_book_name);
        mDes = view.findViewById(R.id.item_book_description);
        mClose = view.findViewById(R.id.item_book_close);
        mBtn = view.findViewById(R.id.item_book_btn);

        mBookBg = view.findViewById(R.id.item_book_bg);

        // The cover only responds while it is visible and clickable, which openDes and closeDes
        // switch on and off.
        mImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDes();
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDes();
            }
        });
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBook();
            }
        });
    }

    /**
     * Hides the card, slides the cover one parent-width to the left in 200 ms, and then, after a
     * matching 200 ms delay, grows the card. fillAfter keeps the cover off-screen once the slide
     * has finished.
     */
    private void openDes() {
        mContainer.setVisibility(View.GONE);
        TranslateAnimation taLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        taLeft.setDuration(200);
        taLeft.setFillAfter(true);
        taLeft.setInterpolator(new DecelerateInterpolator());
        mImg.startAnimation(taLeft);
        // The extra height the card gains when fully open: the value from UIUtils.getPingHeight()
        // minus 459 dp. At full expansion the card is 325 dp plus this amount.
        int height = UIUtils.getPingHeight() - UIUtils.dip2px(459);
        ValueAnimator va = ValueAnimator.ofInt(UIUtils.dip2px(220), UIUtils.dip2px(300));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int w = (int) valueAnimator.getAnimatedValue();
                // expansion progress from 0 (collapsed) to 1 (expanded)
                float rate = (float) (w - UIUtils.dip2px(220)) / UIUtils.dip2px(80);
                FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
                // Margins shrink as rate rises. At w = 260 dp, rate is 0.5, so the left margin is
                // 5 dp, the top margin is 35 + 27 = 62 dp, and the height is 325 dp plus half of
                // the extra height (approximately, because of dp rounding).
                rl.setMargins((int) (UIUtils.dip2px(10) * (1 - rate)), UIUtils.dip2px(35) + (int) (UIUtils.dip2px(54) * (1 - rate)), 0, 0);
                mContainer.getLayoutParams().width = w;
                mContainer.getLayoutParams().height = (int) (UIUtils.dip2px(325) + height * rate);
                // The layout params are changed in place, so a new layout pass has to be requested
                // on every frame.
                mContainer.requestLayout();
            }
        });
        va.setDuration(200);
        va.setStartDelay(200);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The card becomes visible only when the width animation starts, so it does not
                // appear at its old size during the 200 ms delay.
                mContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The cover is made unclickable while it is hidden so that it cannot start openDes
                // a second time.
                mImg.setVisibility(View.GONE);
                mImg.setClickable(false);
                mName.setVisibility(View.VISIBLE);
                mBtn.setVisibility(View.VISIBLE);
                mDes.setVisibility(View.VISIBLE);
                mClose.setVisibility(View.VISIBLE);
                // Only a BookActivity host is told to hide its book names. Any other host is left
                // unchanged.
                if (getActivity() instanceof BookActivity) {
                    ((BookActivity) getActivity()).showNames(false);
                }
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
     * Reverses openDes. It shrinks the card from 300 dp to 220 dp wide after a 200 ms delay, hides
     * the text controls as soon as the shrink starts, and then slides the cover back from one
     * parent-width to the left.
     */
    private void closeDes() {
        mContainer.setVisibility(View.VISIBLE);

        int height = UIUtils.getPingHeight() - UIUtils.dip2px(459);
        ValueAnimator va = ValueAnimator.ofInt(UIUtils.dip2px(300), UIUtils.dip2px(220));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int w = (int) valueAnimator.getAnimatedValue();
                // Uses the same rate formula as openDes, but here it falls from 1 to 0.
                float rate = (float) (w - UIUtils.dip2px(220)) / UIUtils.dip2px(80);
                FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
                rl.setMargins((int) (UIUtils.dip2px(10) * (1 - rate)), UIUtils.dip2px(35) + (int) (UIUtils.dip2px(54) * (1 - rate)), 0, 0);
                mContainer.getLayoutParams().width = w;
                mContainer.getLayoutParams().height = (int) (UIUtils.dip2px(325) + height * rate);
                mContainer.requestLayout();
            }
        });
        va.setDuration(200);
        va.setStartDelay(200);
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mName.setVisibility(View.GONE);
                mBtn.setVisibility(View.GONE);
                mDes.setVisibility(View.GONE);
                mClose.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mImg.setVisibility(View.VISIBLE);
                mImg.setClickable(true);
                // The card is hidden during the slide back and shown again in the slide's
                // onAnimationEnd, so the cover comes in over empty space.
                mContainer.setVisibility(View.GONE);
                TranslateAnimation taLeft = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF,
                        0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                taLeft.setDuration(200);
                taLeft.setFillAfter(true);
                taLeft.setInterpolator(new DecelerateInterpolator());
                taLeft.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mImg.startAnimation(taLeft);
                if (getActivity() instanceof BookActivity) {
                    ((BookActivity) getActivity()).showNames(true);
                }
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
     * Three cases, based on the stored book ID. If it equals this book, the values are stored
     * again and the main screen opens. If it is empty, the book is downloaded. If it is a
     * different book, a switch prompt is shown. Both the first and third cases finish
     * SettingActivity and the host activity after starting MainActivity.
     */
    private void selectBook() {
        if (!TextUtils.isEmpty(PreferenceUtil.getPreference(getContext()).getString(Constans.BOOK_ID)) && PreferenceUtil.getPreference(getContext()).getString(Constans.BOOK_ID).equals(model.id)) {
            PreferenceUtil.getPreference(getActivity()).put(Constans.BOOK_ID, model.id);
            PreferenceUtil.getPreference(getActivity()).put(Constans.BOOK_NAME, model.name);
            MainActivity.start(getActivity());
            ActivityStackManager.getInstance().finishActivity(SettingActivity.class);
            getActivity().finish();
        } else if (TextUtils.isEmpty(PreferenceUtil.getPreference(getContext()).getString(Constans.BOOK_ID))) {
            downloadBook(model);
        } else {
            SwitchBookView mSwitchBookView = new SwitchBookView(getContext(), model.name, new SwitchBookView.OnViewClickListener() {
                @Override
                public void onClickYes() {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // Looks up the record with the highest round_num for this book. If one exists,
                    // the book already has local progress and does not need to be downloaded.
                    List<RecordRound> record_round = RecordRound.find(RecordRound.class, "book_id = ? order by round_num desc limit 1", model.id);
                    if (record_round != null && record_round.size() > 0) {
                        // Logs the round number and current index of the found record.
                        Log.e(TAG, "resource_word---" + record_round.get(0).round_num + "---" + record_round.get(0).current_index);
                        PreferenceUtil.getPreference(getActivity()).put(Constans.BOOK_ID, model.id);
                        PreferenceUtil.getPreference(getActivity()).put(Constans.BOOK_NAME, model.name);
                        MainActivity.start(getActivity());
                        ActivityStackManager.getInstance().finishActivity(SettingActivity.class);
                        getActivity().finish();
                    } else {
                        // No local rounds were found, so the book is fetched. The progress sheet
                        // then replaces mDialog.
                        downloadBook(model);
                    }
                    // The server is told about the switch for logged-in users whichever local path
                    // was taken. Both callbacks are empty, so the result does not affect the
                    // screen.
                    if (UserManager.getInstance().getIsLogin()) {
                        UrlParams urlParams = new UrlParams();
                        urlParams.add("book_id", model.id);
                        Map<String, String> params = urlParams.getUrlParams();
                        HttpResponse.get().post(Constans.SWITCH_BOOK, params, new GsonResponseHandler<BaseResponseModel>() {
                            @Override
                            public void onSuccess(int statusCode, BaseResponseModel response) {

                            }

                            @Override
                            public void onFailure(int statusCode, String error_msg) {

                            }
                        });
                    }
                }

                @Override
                public void onClickNo() {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            });
            // The switch prompt is stored in mDialog so that onClickYes and onClickNo can dismiss
            // it.
            mDialog = new BottomDialog(getContext(), mSwitchBookView);
            mDialog.show();
        }
    }

    private void initData() {
        // Loads the cover with Glide, centre-cropped, and shows the default book image until the
        // load finishes.
        GlideApp.with(getContext()).load(model.cover).centerCrop().placeholder(R.mipmap.ico_bookselection_default).into(mImg);
        mName.setText(model.name);
        mDes.setText(model.description);
        // Name and description start hidden. openDes shows them once the card has finished
        // expanding.
        mName.setVisibility(View.GONE);
        mDes.setVisibility(View.GONE);
    }

    /**
     * Shows a BottomProgressView for the book inside a BottomDialog and waits for its finish or
     * fail callback.
     */
    private void downloadBook(final BookListItemModel book) {
        BottomProgressView mProgressView = new BottomProgressView(getContext(), book, new BottomProgressView.OnDownFinishListener() {
            @Override
            public void onfinish() {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // The download can finish after the fragment has detached. With no activity left,
                // the navigation below is skipped.
                if (getActivity() == null) {
                    return;
                }
                // Opens the main screen, finishes SettingActivity through the stack manager, and
                // then finishes the host activity.
                MainActivity.start(getContext());
                ActivityStackManager.getInstance().finishActivity(SettingActivity.class);
                getActivity().finish();
            }

            @Override
            public void onfail() {
                // Closes the progress sheet so the book can be chosen again.
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // Shows a short toast saying that the book download failed and should be retried.
                // It uses UIUtils' context rather than the fragment's own.
                Toast.makeText(UIUtils.getContext(), "单词书下载失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
        mDialog = new BottomDialog(getContext(), mProgressView, false);
        mDialog.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the reference to the inflated root once the fragment is destroyed.
        view = null;
    }
}
