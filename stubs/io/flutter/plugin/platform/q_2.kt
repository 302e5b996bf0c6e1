// Stand-in for the Flutter engine's platform views controller.
package io.flutter.plugin.platform

class q_2
