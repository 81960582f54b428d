package com.telvirix.pn.client;

/**
 * <p>消息回调方法通知（由使用push的应用实现）</p>
 */
public interface Notifier {

}
