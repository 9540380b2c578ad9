package com.sydedor.breakerpanel.util

import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.v2.DbxClientV2

object DropboxClientFactory {

    // By default the SDK's own transport; a run may point it at another.
    var requestConfig: DbxRequestConfig = DbxRequestConfig.newBuilder("BreakerPanel").build()

    fun getClient(accessToken: String): DbxClientV2 = DbxClientV2(requestConfig, accessToken)
}
