// Stand-in for React Native's JavaScriptExecutorFactory: the React Native Android library is not served by the registry here.
package com.facebook.react.bridge

interface JavaScriptExecutorFactory
