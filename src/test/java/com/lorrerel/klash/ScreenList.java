package com.lorrerel.klash;

/** The screens that the build holds; the job tests run on each. */
final class ScreenList
{
    static final String[] SCREENS = { "Audio612569", "Audio612570", "Audio612571", "Audio612572", "Audio612573", "Audio612574", "Audio612575", "Audio612576", "Audio612577", "Audio612578", "Audio612579", "Audio612580", "Audio612581", "Audio612582", "Audio612583", "Audio612584", "Audio612585", "Audio612586", "Audio612587" };
}
