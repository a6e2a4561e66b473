/*
 * Sets up process-wide services when the application starts, before any component runs. It creates
 * the notification channel for school updates. Firebase is only initialised when its guard allows
 * it and no Firebase app exists yet.
 */
package ci.notedeclasse

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/** Crée le canal de notifications et initialise Firebase au démarrage de l'application. */
class SchoolApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This runs on every launch; re-creating a channel with an existing id updates its name
        // and description but keeps the importance the user has set.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("school_updates", "Informations scolaires", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Nouvelles notes et évolution des moyennes"
            }
        )
        // Firebase n'est initialisé que si un identifiant d'application est renseigné.
        if ("".isNotBlank() && FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                .setApplicationId("")
                .setApiKey("")
                .setProjectId("")
                .setGcmSenderId("")
                .build())
        }
    }
}
