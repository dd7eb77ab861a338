/*
 * Plays the host's part for the applet version: a stub supplies PREFIX=capteur and PORT=8997, and
 * init() must open that port. A request under capteur is then answered and logged in the applet's
 * TextArea, and one under ds2438 is refused. Finally stop() must release the port. The stub is set
 * before init() because the applet reads its parameters through it.
 */
package question1;

import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.TextArea;
import java.net.URL;

import org.junit.Test;

// la version applet a besoin d'un affichage (xvfb-run -a mvn -B package)
public class SimulateurDS2438Test
{
    /**
     * differs from 8999, which the console server keeps until the tests end
     */
    private static final int PORT = 8997;

    @Test
    public void serveurDeLApplet() throws Exception
    {
        SimulateurDS2438 applet = new SimulateurDS2438();
        // rôle de l'hôte (appletviewer) : paramètres de la balise APPLET
        applet.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String nom)
            {
                // any other parameter name gets null
                return "PREFIX".equals(nom) ? "capteur" : "PORT".equals(nom) ? "" + PORT : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int largeur, int hauteur) { }
        });
        applet.init();
        assertTrue(Requete.attend(PORT, true));

        String reponse = Requete.envoie(PORT, "GET /capteur?value=3.5 HTTP/1.0");
        assertTrue(reponse, reponse.endsWith("<br>1C0000000D536B26=3.5"));
        String journal = null;
        // keeps the text of the last TextArea among the direct children; with none, journal stays
        // null and matches() throws
        for (Component composant : applet.getContentPane().getComponents())
        {
            if (composant instanceof TextArea) journal = ((TextArea) composant).getText();
        }
        // \S+ accepts the date without fixing its format
        assertTrue(journal, journal.matches("(?s)127\\.0\\.0\\.1 \\| \\S+ \\| # ibutton: .*=3\\.5\\s*"));

        reponse = Requete.envoie(PORT, "GET /ds2438?value=1 HTTP/1.0");
        assertTrue(reponse, reponse.contains("<b>commande ignorée</b><br>préfixe attendu : <b>capteur</b>"));

        applet.stop();
        // false waits until connections are refused, showing stop() freed the port
        assertTrue(Requete.attend(PORT, false));
    }
}
