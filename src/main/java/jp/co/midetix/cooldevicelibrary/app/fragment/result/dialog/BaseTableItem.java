/*
 * Abstract, serializable source of the text and bar color for a JNC blood pressure table:
 * subclasses supply every cell and choose the bar type for one measurement.
 */
package jp.co.midetix.cooldevicelibrary.app.fragment.result.dialog;

import android.content.Context;

import java.io.Serializable;

/**
 * JNCテーブル用アイテム
 */
public abstract class BaseTableItem implements Serializable {

    /**
     * The nine text getters make three rows of three cells (systolic, diastolic, conditions) for
     * hypertension, prehypertension and normal; each receives a Context, leaving the subclass to
     * decide where its text comes from.
     */
    public abstract String getHypertensionSystolic(Context context);

    public abstract String getHypertensionDiastolic(Context context);

    public abstract String getHypertensionConditions(Context context);

    public abstract String getPrehypertensitonSystolic(Context context);

    public abstract String getPrehypertensitonDiastolic(Context context);

    public abstract String getPrehypertensionConditions(Context context);

    public abstract String getNormalSystolic(Context context);

    public abstract String getNormalDiastolic(Context context);

    public abstract String getNormalConditions(Context context);

    /**
     * get bar color type
     *
     * @param rank  計測結果段位
     * @param systolic  収縮期血圧
     * @param diastolic 拡張期血圧
     * @return 1: red, 2: yellow, 3: green, 0: none
     */
    public abstract byte getJncBarType(byte rank, float systolic, float diastolic);
}
