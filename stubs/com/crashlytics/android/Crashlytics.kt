// Stand-in for the Crashlytics kit, an outside crash-reporting service that no registry here
// serves: it reports nothing.
package com.crashlytics.android

class Crashlytics
