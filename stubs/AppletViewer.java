// Remplaçant minimal d'appletviewer (absent du JDK depuis Java 11) : il ne fait que la part de l'hôte de l'applet.
// Lancement : java -cp target/classes stubs/AppletViewer.java question1.SimulateurDS2438 PREFIX=capteur PORT=8998

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletViewer
{
    public static void main(String [] param) throws Exception
    {
        // param[0] : classe de l'applet, puis les paramètres de la balise APPLET sous la forme NOM=valeur
        Applet applet = (Applet) Class.forName(param[0]).getDeclaredConstructor().newInstance();
        Map<String, String> parametres = new HashMap<>();
        for (int i = 1; i < param.length; i++)
        {
            String [] nomValeur = param[i].split("=", 2);
            parametres.put(nomValeur[0], nomValeur[1]);
        }
        applet.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            // Document base, code base and applet context are null here, unlike appletviewer,
            // which gives the page URL, code URL and a context.
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String nom) { return parametres.get(nom); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int largeur, int hauteur) { }
        });

        JFrame fenetre = new JFrame(param[0]);
        fenetre.add(applet);
        // à la fermeture de la fenêtre : stop() puis destroy(), et fin du programme
        fenetre.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        fenetre.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        applet.init();
        applet.start();
        fenetre.pack();
        fenetre.setVisible(true);
    }
}
