package jp.co.midetix.cooldevicelibrary.app.fragment;

import android.app.Fragment;

/**
 * 本ライブラリのフラグメントの基底クラス.
 */
public abstract class BaseFragment extends Fragment {

    /** 開始画面へ渡す引数のキー(再計測の場合 true). */
    public static final String TYPE_VALUE = "jp.co.midetix.cooldevicelibrary.app.fragment.TYPE_VALUE";

    /**
     * フラグメントのタグを返す.
     * @return フラグメントのタグ.
     */
    public abstract String getFragmentTag();

    /**
     * 戻るキーが押された. MainActivity から呼ばれる. 既定ではなにもしない.
     */
    public void onBackKeyDown() {
    }
}
