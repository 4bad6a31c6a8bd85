/*
 * HTTP status codes the app compares responses against, such as 401.
 */
package br.com.zenmelio.emlurb.fiscalizacao.util;

public class HttpStatusCode {

    public static final int HTTP_STATUS_CODE_UNAUTHORIZED = 401;
    public static final int HTTP_STATUS_CODE_NOT_FOUND = 404;
}
