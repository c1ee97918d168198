/*
 * The application class that roots Hilt injection for the activities marked @AndroidEntryPoint.
 */
package br.cdn.tv.br.stbnative

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class App : Hilt_App()
