/*
 * Slides a panel of nearby measuring devices up from the bottom of the screen and, when the user
 * taps "take measurement" or "read stored data", starts CoolDeviceLibrary for the chosen Bluetooth
 * device. After the activity is created, a one-shot global layout listener reads the panel
 * heights, parks the panel fully off-screen and marks the fragment ready. showDetectedView and
 * showArrowView then animate translationY between three positions (0, the list height, the full
 * height) and fade the translucent base view in or out. Each button asks the host activity for a
 * DetectedFragmentItem. One device starts the library directly; more than one opens the nested
 * DetectedDialogFragment, and the picked device name travels back to the activity through the
 * listener chain.
 */
package jp.co.midetix.andconnect.view.detected;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.midetix.andconnect.R;
import jp.co.midetix.cooldevicelibrary.CoolDeviceLibrary;

/**
 * 周辺の測定器検索フラグメント
 */
public class DetectedFragment extends Fragment {

    /** このViewを透過して表示するもの */
    private View detectedBaseView;

    /** 周辺の測定器本体フラグメントのレイアウト */
    private RelativeLayout detectedLayout;

    /** 周辺の測定器のリスト（アニメーションするところ） */
    private LinearLayout detectedAnimationLayout;

    /** 上部の矢印 */
    private TextView arrowTextView;

    /** 本体レイアウトの高さ（完全に隠す時のY位置） */
    private int detectedLayoutY = 0;

    /** アニメーション部分の高さ（矢印のみ表示する時のY位置） */
    private int detectedAnimationLayoutY = 0;

    /** 測定器フラグメントの開閉フラグ */
    private boolean isVisible = true;

    /** Fragmentのアニメーションの準備完了フラグ */
    private boolean isReady = false;

    /** コンテナActivityへのコールバック */
    private OnDetectedFragmentListener onDetectedFragmentListener;

    /**
     * DetectedFragmentからコンテナActivityへコールバックするためのリスナー
     */
    public interface OnDetectedFragmentListener {
        // Fragment開閉
        public void onShowDetectedFragment();
        /**
         * Only showDetectedView(false) calls this; showArrowView moves the panel without notifying
         * the activity.
         */
        public void onHiddenDetectedFragment();

        // Dialogを表示
        public DetectedFragmentItem onShowDetectedDialog();

        // 選択した端末名を通知
        public void onSelectedDeviceName(String deviceName);
    }

    /**
     * このFragmentに必要なデータ
     */
    public static class DetectedFragmentItem implements Serializable {
        /**
         * The list size picks the click path: exactly 1 starts the library directly, 2 or more
         * opens the selection dialog, and 0 does nothing.
         */
        private ArrayList<BluetoothDevice> deviceArrayList;
        private String userMailAddress;
        private String userNickname;
        /**
         * Passed to startCoolDeviceLibrary on the measurement path only; the stored-data path uses
         * just the device and the mail address.
         */
        private boolean isUserNicknameUpdate;

        public ArrayList<BluetoothDevice> getDeviceArrayList() {
            return deviceArrayList;
        }

        public void setDeviceArrayList(ArrayList<BluetoothDevice> deviceArrayList) {
            this.deviceArrayList = deviceArrayList;
        }

        public String getUserMailAddress() {
            return userMailAddress;
        }

        public void setUserMailAddress(String userMailAddress) {
            this.userMailAddress = userMailAddress;
        }

        public String getUserNickname() {
            return userNickname;
        }

        public void setUserNickname(String userNickname) {
            this.userNickname = userNickname;
        }

        public boolean isUserNicknameUpdate() {
            return isUserNicknameUpdate;
        }

        public void setIsUserNicknameUpdate(boolean isUserNicknameUpdate) {
            this.isUserNicknameUpdate = isUserNicknameUpdate;
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // 本体のレイアウトを生成
        this.detectedBaseView = inflater.inflate( R.layout.fragment_detected, container, false );
        // The inflated root is stored here, but onActivityCreated replaces it with the view found
        // by id in the activity.
        return this.detectedBaseView;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // All views are looked up through the activity's hierarchy, so the fragment's views must
        // already be attached; that is true by onActivityCreated but not inside onCreateView.
        this.detectedBaseView = this.getActivity().findViewById( R.id.detected_base_view );
        // The base starts fully transparent; showDetectedView(true) fades it to 0.4 to dim the
        // screen behind the open panel.
        this.detectedBaseView.setAlpha( 0f );

        // 本体レイアウト
        this.detectedLayout = (RelativeLayout) this.getActivity().findViewById( R.id.cdl_detected_layout );

        // 測定器検索リストレイアウト（アニメーションの対象）
        this.detectedAnimationLayout = (LinearLayout) this.getActivity().findViewById( R.id.cdl_detected_animation_layout );

        //測定する押下ボタン
        LinearLayout takeMeasurement = (LinearLayout) this.getActivity().findViewById(R.id.detected_take_measurement_layout);
        // The click listeners are field initializers, so they already exist when they are attached
        // here.
        takeMeasurement.setOnClickListener(this.onTakeMeasurementClickListener);

        //保存データを読み込む押下ボタン
        LinearLayout readStoredData = (LinearLayout) this.getActivity().findViewById(R.id.detected_read_stored_data_layout);
        readStoredData.setOnClickListener(this.onReadStoredDataClickListener);

        // 矢印アイコン
        this.arrowTextView = (TextView) this.getActivity().findViewById( R.id.cdl_arrow_text_view );
        // The arrow glyphs come from the arrow_up and arrow_down string resources and need this
        // font from assets to draw as icons.
        Typeface tf = Typeface.createFromAsset( this.getActivity().getAssets(), "fontawesome-webfont.ttf" );
        this.arrowTextView.setTypeface( tf );
        this.arrowTextView.setOnClickListener( this.onDetectedClickListener );

        // レイアウトが完了してから矢印位置を調整
        this.detectedAnimationLayout.getViewTreeObserver().addOnGlobalLayoutListener( this.onGlobalLayoutListener );
    }

    /**
     * Heights are 0 until the first layout pass, so the positions can only be measured here. The
     * listener removes itself so that later relayouts do not snap the panel back to hidden.
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Example: a 600px panel with a 480px list gives a hidden Y of 600, an arrow-only Y of
            // 480 (leaving a 120px strip visible) and an open Y of 0.
            detectedLayoutY = detectedLayout.getHeight();
            detectedAnimationLayoutY = detectedAnimationLayout.getHeight();

            // Moving the panel down by its own height pushes it fully below its normal position,
            // hiding it before the user sees it.
            detectedLayout.setTranslationY( detectedLayoutY );

            // 一回で解除する
            detectedAnimationLayout.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            // Marking the panel closed makes the first arrow tap call showDetectedView(true).
            isVisible = false;

            // Fragmentのサイズ取得完了
            setIsReady( true );
        }
    };

    /**
     * 測定するボタン
     */
    private View.OnClickListener onTakeMeasurementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing happens without a host listener, because the device list and user data come
            // only from the activity.
            if (onDetectedFragmentListener != null) {
                // コンテナActivityから必要なデータを取ってくる
                DetectedFragmentItem item = onDetectedFragmentListener.onShowDetectedDialog();

                // 一つの場合にはDialogではなく直接呼び出す
                if (item != null) {
                    List<BluetoothDevice> deviceList = item.getDeviceArrayList();

                    // With a single device the dialog is skipped: the library starts immediately
                    // and the activity is told that device's name itself, because no dialog exists
                    // to relay it.
                    if (deviceList.size() == 1) {
                        // 直接開始
                        CoolDeviceLibrary.startCoolDeviceLibrary(getActivity(),
                                deviceList.get(0),
                                item.getUserMailAddress(),
                                item.getUserNickname(),
                                item.isUserNicknameUpdate());

                        // 連結した端末名をコールバック
                        onDetectedFragmentListener.onSelectedDeviceName(deviceList.get(0).getName());
                    } else if (deviceList.size() > 1) {
                        // 選択ダイアログ表示
                        DetectedDialogFragment.showDetectedDialogFragment(getChildFragmentManager(),
                                item.getUserMailAddress(),
                                item.getUserNickname(),
                                item.isUserNicknameUpdate(),
                                false, /** falseの場合は読み込みではない */
                                item.getDeviceArrayList(),
                                onDetectedDialogFragmentListener);
                    }
                }
            }
        }
    };

    /**
     * 保存データを読み込むボタン
     */
    private View.OnClickListener onReadStoredDataClickListener = new View.OnClickListener() {

        // Mirrors the measurement handler, but starts the stored-data reader instead of a
        // measurement.
        @Override
        public void onClick(View view) {
            if (onDetectedFragmentListener != null) {
                DetectedFragmentItem item = onDetectedFragmentListener.onShowDetectedDialog();

                if (item != null) {
                    List<BluetoothDevice> deviceList = item.getDeviceArrayList();

                    if (deviceList.size() == 1) {
                        // Only the device and the mail address are needed here. The nickname and
                        // the update flag are still passed to the dialog below because its
                        // argument checks require them.
                        CoolDeviceLibrary.startCoolDeviceLibraryAndReadStoredData(getActivity(),
                                deviceList.get(0),
                                item.getUserMailAddress());

                        // 連結した端末名をコールバック
                        onDetectedFragmentListener.onSelectedDeviceName(deviceList.get(0).getName());
                    } else if (deviceList.size() > 1) {
                        // Passing true makes a dialog selection call
                        // startCoolDeviceLibraryAndReadStoredData instead of
                        // startCoolDeviceLibrary.
                        DetectedDialogFragment.showDetectedDialogFragment(getChildFragmentManager(),
                                item.getUserMailAddress(),
                                item.getUserNickname(),
                                item.isUserNicknameUpdate(),
                                true, /** trueの場合は読み込み */
                                item.getDeviceArrayList(),
                                onDetectedDialogFragmentListener);
                    }
                }
            }
        }
    };

    /**
     * ダイアログで選択された端末名をコンテナActivityへ中継する
     */
    private DetectedDialogFragment.OnDetectedDialogFragmentListener onDetectedDialogFragmentListener = new DetectedDialogFragment.OnDetectedDialogFragmentListener() {

        // Dialogs opened by this fragment get this relay, so their selections reach the activity
        // through the same null-checked listener as direct starts.
        @Override
        public void onSelectedDeviceName(String deviceName) {
            // 選択した端末名をコールバック
            if (onDetectedFragmentListener != null) {
                onDetectedFragmentListener.onSelectedDeviceName(deviceName);
            }
        }
    };



    /**
     * 矢印をクリック
     */
    private View.OnClickListener onDetectedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles on the current state, so repeated taps alternate between open and
            // arrow-only.
            showDetectedView( !isVisible );
        }
    };

    /**
     * 測定器フラグメント開閉命令
     * @param isShow
     */
    public void showDetectedView( boolean isShow ) {

        // Open moves the panel to Y 0. Closed moves it to detectedAnimationLayoutY, which hides
        // the list but keeps the arrow strip visible. Before isReady is true both heights are
        // still 0, so closing would also animate to 0.
        if ( isShow ) {
            ObjectAnimator anim = ObjectAnimator.ofFloat( detectedLayout, "translationY", 0f );
            anim.setDuration( 250 );
            anim.start();

            // A down arrow while open means the next tap closes the panel.
            arrowTextView.setText( getResources().getString( R.string.arrow_down ) );
            isVisible = true;

            // Dims the content behind to 40% black-through instead of blocking it entirely.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat( detectedBaseView, "alpha", 0.4f );
            alphaAnimator.setDuration( 250 );
            alphaAnimator.start();

            // ベースへのタッチを下のViewに伝えない
            detectedBaseView.setOnTouchListener(onTouchListener);

            // The activity is notified right after the animations start, not when they finish.
            if ( onDetectedFragmentListener != null ) {
                onDetectedFragmentListener.onShowDetectedFragment();
            }
        } else {
            // The panel keeps the top strip of height detectedLayoutY minus
            // detectedAnimationLayoutY on screen, so the user can reopen it with the arrow.
            ObjectAnimator anim = ObjectAnimator.ofFloat( detectedLayout, "translationY", detectedAnimationLayoutY );
            anim.setDuration( 250 );
            anim.start();

            arrowTextView.setText( getResources().getString( R.string.arrow_up ) );
            isVisible = false;

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat( detectedBaseView, "alpha", 0f );
            alphaAnimator.setDuration( 250 );
            alphaAnimator.start();

            // ベースのタッチ制御を解除
            detectedBaseView.setOnTouchListener(null);

            // コールバック
            if ( onDetectedFragmentListener != null ) {
                // Also fired when a dialog item is chosen, because the dialog closes the panel
                // through this method.
                onDetectedFragmentListener.onHiddenDetectedFragment();
            }
        }
    }

    /**
     * 上部の矢印のみを表示・非表示
     * @param isShow
     */
    public void showArrowView( boolean isShow ) {
        // Showing only moves the panel to the arrow-only position. isVisible, the arrow text, the
        // base alpha and the touch blocker are left as they are.
        if ( isShow ) {
            ObjectAnimator anim = ObjectAnimator.ofFloat( detectedLayout, "translationY", detectedAnimationLayoutY );
            anim.setDuration( 250 );
            anim.start();
        } else {
            // Full hide uses the complete panel height, so even the arrow strip leaves the screen.
            // State is reset as if closed, so a later showArrowView(true) plus an arrow tap opens
            // the panel.
            ObjectAnimator anim = ObjectAnimator.ofFloat( detectedLayout, "translationY", detectedLayoutY );
            anim.setDuration(250);
            anim.start();

            arrowTextView.setText( getResources().getString( R.string.arrow_up ) );
            isVisible = false;

            // Animates the panel's own alpha back to fully opaque, separately from the base view's
            // fade below.
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat( detectedLayout, "alpha", 1f );
            alphaAnimator.setDuration( 250 );
            alphaAnimator.start();

            ObjectAnimator alphaBaseAnimator = ObjectAnimator.ofFloat( detectedBaseView, "alpha", 0f );
            alphaBaseAnimator.setDuration( 250 );
            alphaBaseAnimator.start();

            // ベースのタッチ制御を解除
            detectedBaseView.setOnTouchListener(null);
        }
    }

    /**
     * ベースの透明座標にタッチを飛ばさない
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        // Returning true consumes every event, including ACTION_DOWN. This keeps taps on the
        // dimmed base from reaching the views underneath while the panel is open.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // ダウンを繋げないようにfalseではなくtrueする
            return true;
        }
    };

    /**
     * May be left null; every call site in this class checks for null before using it.
     */
    public void setOnDetectedFragmentListener( OnDetectedFragmentListener onDetectedFragmentListener ) {
        this.onDetectedFragmentListener = onDetectedFragmentListener;
    }

    /**
     * 初期化が完了している場合にはTrueが返る
     * @return
     */
    public synchronized boolean isReady() {
        // Becomes true only after the first layout pass has measured the panel. Callers can check
        // it before animating, because until then both Y positions are 0.
        return this.isReady;
    }

    /**
     * Called from the layout listener on the UI thread; synchronized pairs it with the
     * synchronized getter.
     */
    public synchronized void setIsReady( boolean isReady ) {
        this.isReady = isReady;
    }

    /**
     * 複数台の測定器が検出された場合に選択ダイアログを表示する部分
     */
    public static class DetectedDialogFragment extends DialogFragment {
        /**
         * Also used as the fragment tag when the dialog is shown.
         */
        private static final String TAG = DetectedDialogFragment.class.getSimpleName();
        private static final String KEY_DEVICE_LIST = "DetectedDialogFragment.KEY_DEVICE_LIST";

        private static final String KEY_USER_MAIL_ADDRESS = "DetectedDialogFragment.KEY_USER_MAIL_ADDRESS";
        private static final String KEY_USER_NICKNAME = "DetectedDialogFragment.KEY_USER_NICKNAME";
        private static final String KEY_IS_USER_NICKNAME_UPDATE = "DetectedDialogFragment.KEY_IS_USER_NICKNAME_UPDATE";
        private static final String KEY_IS_READ_STORED_DATA = "DetectedDialogFragment.KEY_IS_READ_STORED_DATA";

        /**
         * Set only by showDetectedDialogFragment and not kept in the arguments, so it is null when
         * the system recreates the dialog.
         */
        private OnDetectedDialogFragmentListener onDetectedDialogFragmentListener;

        /**
         * 選択した端末名を通知するListener
         */
        public interface OnDetectedDialogFragmentListener {
            public void onSelectedDeviceName(String deviceName);
        }

        /**
         * コンテナ（親）へコールバックするためのリスナー
         * @param listener
         */
        public void setOnDetectedDialogFragmentListener( OnDetectedDialogFragmentListener listener ) {
            this.onDetectedDialogFragmentListener = listener;
        }

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            // Window features must be requested before setContentView, which is why the title bar
            // is removed first.
            Dialog dialog = new Dialog( getActivity() );

            // タイトルバーを排除
            dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

            // レイアウトファイルを設定
            dialog.setContentView(R.layout.detected_dialog);

            // Dialogの背景を透明に
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            // リストViewを取得
            final ListView detectedDeviceListView = (ListView) dialog.findViewById( R.id.detected_dialog_device_list );

            // 接続対象の端末一覧などを受け取る
            Bundle args = getArguments();
            // With no arguments the list gets no adapter and no item handler, and only the close
            // button works.
            if ( args != null ) {
                ArrayList<BluetoothDevice> bluetoothDevices = null;
                if ( args.containsKey( KEY_DEVICE_LIST ) ) {
                    // An unchecked cast of the serialized list; if the key is absent the adapter
                    // receives null.
                    bluetoothDevices = (ArrayList<BluetoothDevice>) args.getSerializable( KEY_DEVICE_LIST );
                }

                /** ユーザーのメールアドレス */
                String userMailAddress = null;
                // The mail address and nickname keys must exist, or the dialog fails while being
                // created with IllegalArgumentException. showDetectedDialogFragment always writes
                // them.
                if ( args.containsKey( KEY_USER_MAIL_ADDRESS ) ) {
                    userMailAddress = args.getString( KEY_USER_MAIL_ADDRESS );
                } else {
                    throw new IllegalArgumentException( "user MailAddress not exist!" );
                }

                /** ユーザーのニックネーム */
                String userNickName = null;
                if ( args.containsKey( KEY_USER_NICKNAME ) ) {
                    userNickName = args.getString( KEY_USER_NICKNAME );
                } else {
                    throw new IllegalArgumentException( "user nickName not exist!" );
                }

                /** ユーザーのName更新の有無 */
                boolean isUserNicknameUpdate = false;
                if ( args.containsKey( KEY_DEVICE_LIST ) ) {
                    isUserNicknameUpdate = args.getBoolean( KEY_IS_USER_NICKNAME_UPDATE );
                } else {
                    throw new IllegalArgumentException( "isUserNicknameUpdate not exist!" );
                }

                /** 直接データを読み込むか(true:読み込み, false指定無し) */
                boolean isReadStoredData = false;
                // The read flag is required as well; it decides between the measurement and
                // stored-data paths on selection.
                if ( args.containsKey( KEY_IS_READ_STORED_DATA ) ) {
                    isReadStoredData = args.getBoolean( KEY_IS_READ_STORED_DATA );
                } else {
                    throw new IllegalArgumentException( "isReadStoredData not exist!" );
                }


                // notifyDataSetChanged makes the list draw the devices passed in the arguments.
                final DetectedDeviceAdapter detectedDeviceAdapter = new DetectedDeviceAdapter( getActivity(), bluetoothDevices );
                detectedDeviceListView.setAdapter( detectedDeviceAdapter );
                detectedDeviceAdapter.notifyDataSetChanged();

                // The anonymous click listener can read only final locals, so the parsed values
                // are copied into final variables first.
                final boolean finalIsReadStoredData = isReadStoredData;
                final String finalUserMailAddress = userMailAddress;
                final String finalUserNickName = userNickName;
                final boolean finalIsUserNicknameUpdate = isUserNicknameUpdate;
                detectedDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // 先にFragmentは閉じる
                        Fragment fragment = getParentFragment();
                        if ( fragment != null ) {
                            ((DetectedFragment)fragment).showDetectedView( false );
                        }

                        // The position maps straight into the adapter's device list; a null item
                        // skips notification and start, and just closes the dialog.
                        BluetoothDevice device = (BluetoothDevice) detectedDeviceAdapter.getItem(position);
                        if ( device != null ) {
                            // 選択した端末名をコールバック
                            if (onDetectedDialogFragmentListener != null) {
                                // The name is reported before the library starts, on both the
                                // measurement and stored-data paths.
                                onDetectedDialogFragmentListener.onSelectedDeviceName(device.getName());
                            } else if (getActivity() instanceof OnDetectedFragmentListener) {
                                // A dialog restored after recreation has no listener: tell the Activity directly.
                                ((OnDetectedFragmentListener) getActivity()).onSelectedDeviceName(device.getName());
                            }

                            // Read mode needs only the device and the mail address. Measurement
                            // mode also forwards the nickname and the update flag.
                            if (finalIsReadStoredData) {
                                /** 保存されたデータを読み込む */
                                CoolDeviceLibrary.startCoolDeviceLibraryAndReadStoredData(
                                        getActivity(),
                                        device,
                                        finalUserMailAddress);
                            } else {
                                /** 測定開始（もしくは測定画面） */
                                Log.d("Sim", "The userMailAddress is " + finalUserMailAddress);
                                // Debug logs of the values the measurement start will receive.
                                Log.d("Sim", "The userNickName is " + finalUserNickName);
                                Log.d("Sim", "The isUseNickname updated is " + finalIsUserNicknameUpdate);

                                CoolDeviceLibrary.startCoolDeviceLibrary(
                                        getActivity(),
                                        device,
                                        finalUserMailAddress,
                                        finalUserNickName,
                                        finalIsUserNicknameUpdate);
                            }
                        }
                        // The dialog is dismissed whether or not a device was found at that
                        // position.
                        dismiss();
                    }
                });
            }

            // The close button only dismisses. It sends no callback and leaves the parent panel
            // open and dimmed.
            dialog.findViewById( R.id.detected_dialog_close ).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // The returned dialog replaces the default DialogFragment dialog, so the no-title
            // fullscreen window settings above apply.
            return dialog;
        }

        /**
         * 生成
         * @param fm
         * @param userMailAddress 接続ユーザーメールアドレス
         * @param deviceList 対象端末一覧
         */
        public static void showDetectedDialogFragment(FragmentManager fm,
                                                      String userMailAddress,
                                                      String userNickName,
                                                      boolean isUserNicknameUpdate,
                                                      boolean isReadStoredData,
                                                      ArrayList<BluetoothDevice> deviceList,
                                                      OnDetectedDialogFragmentListener onDetectedDialogFragmentListener ) {
            // All five keys are always written, so every required-key check in onCreateDialog
            // passes for dialogs created here.
            Bundle args = new Bundle();
            args.putString(KEY_USER_MAIL_ADDRESS, userMailAddress);
            args.putString(KEY_USER_NICKNAME, userNickName );
            args.putBoolean( KEY_IS_USER_NICKNAME_UPDATE, isUserNicknameUpdate );
            args.putBoolean(KEY_IS_READ_STORED_DATA, isReadStoredData);
            args.putSerializable(KEY_DEVICE_LIST, deviceList);

            DetectedDialogFragment fragment = new DetectedDialogFragment();
            fragment.setArguments(args);
            // The listener is stored on the instance rather than in the arguments, so it reaches
            // only this instance.
            fragment.setOnDetectedDialogFragmentListener( onDetectedDialogFragmentListener );
            // Shown on the caller's FragmentManager under TAG; callers here pass the
            // DetectedFragment's child manager.
            fragment.show(fm, TAG);
        }
    }

}
