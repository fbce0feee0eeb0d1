package com.example.encry;

public final class R {
  private R() {}
}
