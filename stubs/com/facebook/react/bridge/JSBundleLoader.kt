// Stand-in for React Native's JSBundleLoader: the React Native Android library is not served by the registry here.
package com.facebook.react.bridge

abstract class JSBundleLoader
