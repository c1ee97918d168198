/*
 * Gives the whole app one SharedPreferences instance, the one injected as pref into the
 * activities. It is not the default preferences that LoginActivity and EmailConfirmActivity use
 * for "validated_email".
 */
package br.cdn.tv.br.stbnative.data.di

import android.content.Context
import android.content.SharedPreferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /** The "Storage" file, the same one the channel adapters open by name. */
    @Provides
    @Singleton
    fun preferences(@ApplicationContext context: Context): SharedPreferences =
        context.getSharedPreferences("Storage", Context.MODE_PRIVATE)
}
