package com.elrato.messenger;
public class StartTestAccess { public static java.util.List<String> texts(android.view.View v) { return StartTest.texts(v); } }
