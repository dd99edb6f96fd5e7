/*
 * Handles the reminder alarm broadcast: onReceive stores the context and calls showNotification,
 * which picks a random quote, builds a high-priority notification that opens MainActivity, and
 * posts it only if the shared Notificaciones preference is on. Whether or not it posted, it then
 * re-arms the same alarm a day ahead on the elapsed clock, so the daily chain keeps going while
 * notifications are switched off. The context saved in mContext is what showNotification and
 * leeNotificaciones use, so onReceive must set it before either runs.
 */
package com.jaldavio.tuaulagratis;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class MyNotificationPublisher extends BroadcastReceiver {

    /**
     * Set on each onReceive; leeNotificaciones and most of showNotification read it rather than a
     * parameter, so they depend on onReceive having run first.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        showNotification(context);


    }

    private void showNotification(Context context) {
        String textoConsejos = "Si hiciésemos todas las cosas de las que somos capaces, nos asombraríamos. Estudia y consíguelo.;Estamos tan orgullosos de ti. Ve a por ello! Sigue Estudiando.;Hoy un lector, mañana un líder.;Si no persigues lo que quieres, nunca lo tendrás;Si no vas hacia delante, siempre estarás en el mismo lugar.;Cada logro comienza con la decisión de intentarlo.;Cree en ti mismo y en lo que eres. ;La mejor forma de predecir el futuro es crearlo.;Las oportunidades no ocurren, las creas tú.;Tus aspiraciones son tus posibilidades.;El viaje es la recompensa.;El aprendizaje no es un deporte para espectadores.;No juzgues cada día por lo que cosechas, sino por las semillas que plantas.;Los desafíos hacen la vida interesante y superarlos la hace significativa.;Cree y actúa como si fuese imposible fracasar.;El futuro pertenece a aquellos que creen en la belleza de sus sueños.;Si haces lo que siempre has hecho, siempre conseguirás lo que siempre has tenido.;Un viaje de mil kilómetros comienza con un simple paso.;El experto en algo fue una vez un novato.;La creatividad es la inteligencia pasándolo bien.;Es más sabio averiguar que suponer.;Toma riesgos: si aciertas, serás feliz, si fallas, serás más sabio.;La vida es un proceso de aprendizaje.;Debemos seguir aprendiendo.;Presiónate a ti mismo, porque nadie más lo va a hacer por ti.;Hazlo ahora. A veces «más tarde» se convierte en «nunca».;Los grandes esfuerzos tienen grandes recompensas.;Siempre hay espacio para mejorar, no importa cuánto;¿Dónde te ves a ti mismo dentro de cinco años?;El éxito llega para aquellos que están dispuestos a trabajar;Si el plan no funciona, cambia el plan.;No te digo que vaya a ser fácil, pero sin valdrá la pena.;La motivación es la gasolina del cerebro.;Si crees en ti mismo, todo será posible.;No hay límite para lo que podemos aprender.;Con esfuerzo y perseverancia podrás alcanzar tus metas.;Lo que con mucho trabajo se adquiere, más se ama.;El verdadero discípulo es el que supera al maestro.;El experto fue antes un inexperto.;Sin estudiar enferma el alma.;Las oportunidades no ocurren, las creas tú.;Siempre parece imposible hasta que se hace.;Ganar no lo es todo, pero querer ganar sí lo es.;Si no te gusta cómo son las cosas, cámbialas.;Estudia el pasado si quieres intuir el futuro.;La preparación es la clave del éxito.;Nunca soñé con el éxito. Trabajé para ello.;Lo que puedes hacer hoy puede mejorar todos tus mañanas.;La motivación es lo que te pone en marcha.;Hoy un lector, mañana un líder.;Si crees que puedes o crees que no puedes tienes razón.;Confía en ti mismo sin importar los que los demás piensen.;Si realmente quieres hacer algo, encontrarás una manera.;Nuestra mayor debilidad es rendirnos.;Nunca se ha logrado nada sin entusiasmo.;Ten el coraje para hacer lo que te dice tu corazón y tu intuición.;Siempre se puede, cuando se quiere.;El punto de partida del éxito es el deseo.;Continúa a pesar de que todos esperen que abandones.;Cree y actúa como si fuese imposible fracasar.;No hay secretos para el éxito.;El futuro pertenece a aquellos que creen en la belleza de sus sueños.;El 90% del éxito se basa simplemente en insistir.;Lo que no se inicia hoy nunca se termina mañana.;No dejes para mañana lo que puedas hacer hoy.;Es extraño: cuanto más me esfuerzo más suerte tengo.;El sacrificio de hoy es el éxito de mañana.;La fortuna favorece al valiente.;Intenta y falla, pero nunca falles en intentarlo.;Nos convertimos en lo que pensamos.;El fracaso no es una opción. Todo el mundo tiene que triunfar.;Lo que haces hoy puede mejorar todos tus mañanas.;Solo yo puedo cambiar mi vida. Nadie puede hacerlo por mí.;No busques los errores, busca un remedio.;Cuanto más hacemos, más podemos hacer.;Cuando uno puede, debe.;La forma más efectiva de hacerlo, es hacerlo.;No puedes derrotar a la persona que nunca se rinde.;Tienes que hacer que ocurra.;Paso a paso y la cosa está hecha.;La voluntad encuentra el camino.;La verdad está en marcha y nada la parará.;Para comenzar, comienza.;La confianza se consigue con la preparación.;La disciplina es el puente entre metas y logros.;La vida es intentar cosas para ver si funcionan.;No conquistamos a la montaña, sino a nosotros mismos.";

        // Entries are separated by ';', so no quote may hold one. Splitting never yields an empty
        // array, because even an empty string gives one element.
        String[] consejos = textoConsejos.split(";");

        // random() * n lies in [0, n), so the cast gives an index from 0 to n - 1.
        int index = (int) (Math.random() * consejos.length);
        // The channel id given here counts only where channels are not used; on Android O and
        // later, setChannelId below replaces it.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext.getApplicationContext(), "notify_001");
        Intent intent = new Intent(mContext.getApplicationContext(), MainActivity.class);
        // Tapping the notification starts MainActivity through this PendingIntent, with request
        // code 0 and flags 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        // The expanded style only sets its title, the same text as the collapsed title.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle("Es hora de estudiar");
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(R.drawable.icono_app);
        mBuilder.setContentTitle("Es hora de estudiar");
        mBuilder.setContentText(consejos[index]);
        // PRIORITY_MAX governs ranking before Android O; from O on, the channel's IMPORTANCE_HIGH
        // does.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setStyle(bigText);

        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Es hora de estudiar";
            // The channel id is fixed text, while the user-visible channel name is the quote drawn
            // this time; re-creating an existing channel keeps the importance it was first created
            // with.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    consejos[index],
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId(channelId);
        }

        // The preference is checked when the alarm fires, so a toggle in MainActivity takes effect
        // from the next alarm without rescheduling.
        if(leeNotificaciones()) {
            // Id 0 is used for every post, so a new reminder replaces a previous one still showing
            // instead of stacking.
            mNotificationManager.notify(0, mBuilder.build());
        }
        // Runs even when nothing was posted, so the alarm keeps recurring once a day.
        scheduleNotification(context, 0,0 );
    }

    /**
     * Builds the same PendingIntent as MainActivity does (explicit component, request code 0, no
     * extras), so this call replaces any alarm armed there and at most one is pending.
     */
    public void  scheduleNotification(Context ctx, long delay, int notificationId) {

        Intent notificationIntent = new Intent(ctx, MyNotificationPublisher.class);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, notificationIntent, 0);
        // INTERVAL_DAY is 86,400,000 ms, so the next broadcast comes 24 h of elapsed time after
        // this one, counting sleep, and wakes the device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY , pendingIntent);

    }

    //Lee si las notificaciones estan activas
    public boolean leeNotificaciones(){
        // Same file and key that MainActivity writes, default true; mContext must already have
        // been set by onReceive.
        SharedPreferences prefs =
                mContext.getSharedPreferences("TuAula",  mContext.MODE_PRIVATE);
        return prefs.getBoolean("Notificaciones", true);


    }


}
