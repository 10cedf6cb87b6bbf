/*
 * A request reports to this pair of callbacks, passing itself and its request id so one listener
 * can serve several requests; onFail returns a boolean to its caller.
 */
package com.miratia.peam.framework.command.listener;

import com.miratia.peam.framework.command.AbstractRequest;
import com.miratia.peam.framework.command.AbstractResponse;
import com.miratia.peam.framework.command.RequestDefinition;

public interface IRequestListener {

    //请求成功
    void onSuccess(AbstractRequest request, RequestDefinition.REQUEST_ID requestId, AbstractResponse response);

    //请求失败
    boolean onFail(AbstractRequest request, RequestDefinition.REQUEST_ID requestId, int errorCode, String errorMsg);

}
