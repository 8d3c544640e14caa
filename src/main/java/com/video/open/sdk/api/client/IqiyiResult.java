package com.video.open.sdk.api.client;

import com.cloud.upload.sdk.core.common.ResultStatus;

/**
 * The return code of an open API call; "A00000" is success.
 */
public class IqiyiResult extends ResultStatus {

    IqiyiResult(ResultStatus status) {
        setCode(status.getCode());
        setMsg(status.getMsg());
    }

    public boolean isSuccess() {
        return isSuccess(getCode());
    }
}
