package com.lorrerel.klash;

/** The screens that the build holds; the job tests run on each. */
final class ScreenList
{
    static final String[] SCREENS = { "Audio612569", "Audio612572" };
}
