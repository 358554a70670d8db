// Stand-in for the Facebook SDK: base of the content a share dialog posts.
package com.facebook.share.model;

public abstract class ShareContent {
}
