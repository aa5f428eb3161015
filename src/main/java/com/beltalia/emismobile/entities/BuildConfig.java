package com.beltalia.emismobile.entities;

public final class BuildConfig {}
