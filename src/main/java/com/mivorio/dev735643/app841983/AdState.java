/*
 * Holds one int constant, NONE, equal to zero, and nothing else.
 */
package com.mivorio.dev735643.app841983;

final class AdState {
  static final int NONE = 0;
}
