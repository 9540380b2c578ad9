// Stand-in for Dropbox's sign-in page, for runs and tests only: the sign-in service can't be reached
// here. Given the page request that the SDK's AuthActivity started, it answers as a finished sign-in
// does, with the redirect to db-<app key>://1/connect carrying the token, the uid and the state that
// AuthActivity asked with.
package com.sydedor.breakerpanel.stubs

import android.content.Intent
import android.net.Uri

object DropboxSignInPage {

    fun signIn(pageRequest: Intent, token: String, uid: String): Intent {
        val page = pageRequest.data!!
        val redirect = Uri.parse("db-" + page.getQueryParameter("k") + "://1/connect").buildUpon()
            .appendQueryParameter("oauth_token", "oauth2:")
            .appendQueryParameter("oauth_token_secret", token)
            .appendQueryParameter("uid", uid)
            .appendQueryParameter("state", page.getQueryParameter("state"))
            .build()
        return Intent(Intent.ACTION_VIEW, redirect)
    }
}
