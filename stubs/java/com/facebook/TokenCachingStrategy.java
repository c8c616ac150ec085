// Stand-in for the Facebook Android SDK 3 class com.facebook.TokenCachingStrategy: where a Session
// keeps its token between runs. The stand-in Session keeps none, so only the type is needed.
package com.facebook;

public abstract class TokenCachingStrategy {
}
