/*
 * Holds the scheme prefix and the full action strings that the processors test with startsWith.
 */
package cn.ixvaren.centerplatform.web.scheme_processor.impl;

/**
 * 浏览器中的样式执行的Scheme定义
 */
class OPScheme {

    static final String OP_SCHEME_PREFIX = "talnetec-open://";

    //通过授权码登录
    static final String LOGIN_BY_AUTH_CODE = OP_SCHEME_PREFIX + "login_by_auth_code";

    //注销
    static final String LOGOUT = OP_SCHEME_PREFIX + "logout";

}
