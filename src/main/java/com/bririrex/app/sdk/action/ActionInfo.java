package com.bririrex.app.sdk.action;

/**
 * 界面操作（菜单/按钮动作）的描述，随onAction传递
 */
public class ActionInfo {
}
