package expo.modules.aethermedia;

public final class R {
  private R() {}
}
