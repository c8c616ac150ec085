// Stand-in for the Facebook Android SDK 3 class com.facebook.NonCachingTokenCachingStrategy: a
// strategy that caches no token.
package com.facebook;

public class NonCachingTokenCachingStrategy extends TokenCachingStrategy {
}
