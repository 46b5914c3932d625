// Stand-in for React Native's com.facebook.react.soloader.OpenSourceMergedSoMapping: the mapping
// of merged native libraries handed to SoLoader.init.
package com.facebook.react.soloader

object OpenSourceMergedSoMapping
