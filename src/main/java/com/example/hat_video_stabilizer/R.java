package com.example.hat_video_stabilizer;

public final class R {
  private R() {}
}
