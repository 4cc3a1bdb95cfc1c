/*
 * Abstract serializable base; every subclass must supply an identifying tag string.
 */
package jp.co.midetix.cooldevicelibrary.state.model;

import java.io.Serializable;

/**
 * Broadcast で渡すエラーの基底クラス.
 */
public abstract class BaseError implements Serializable {

    protected BaseError() {
    }

    public abstract String getTag();
}
