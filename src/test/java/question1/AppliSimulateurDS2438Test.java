/*
 * Starts the console simulator once for the whole class, then talks to it over raw sockets on port
 * 8999. It checks that a GET with a value parameter is echoed after a fixed prefix and logged to
 * standard output. A GET without the parameter must get a number between 0 and 100, and a wrong
 * prefix or a non-GET method must be rejected. All tests share the single server, so each request
 * stands alone.
 */
package question1;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

// le serveur de la version console n'a pas d'arrêt : il garde le port 8999 jusqu'à la fin des tests
public class AppliSimulateurDS2438Test
{
    /**
     * fixed text expected right before the value, both in the response body and in the log line
     */
    private static final String RESPONSE =
            "# ibutton: DS2438; Adapter: DS9097U; Port: COM2;<br>1C0000000D536B26=";

    @BeforeClass
    public static void demarre() throws Exception
    {
        // the instance is not kept; the test only needs the port to accept connections within
        // about 5 seconds
        new AppliSimulateurDS2438();
        assertTrue(Requete.attend(8999, true));
    }

    @Test
    public void valeurDemandeeRenvoyeeEtAffichee() throws Exception
    {
        PrintStream sortie = System.out;
        ByteArrayOutputStream journal = new ByteArrayOutputStream();
        String reponse;
        // standard output is swapped before the request so the server's log goes into journal, and
        // it is restored in finally even if envoie throws
        System.setOut(new PrintStream(journal, true));
        try
        {
            reponse = Requete.envoie(8999, "GET /ds2438?value=21.5 HTTP/1.0");
        }
        finally
        {
            System.setOut(sortie);
        }
        assertTrue(reponse, reponse.startsWith("HTTP/1.0 200 OK\r\n"));
        // the blank line ends the headers, so the body must be exactly RESPONSE followed by the
        // requested 21.5
        assertTrue(reponse, reponse.endsWith("\r\n\r\n" + RESPONSE + "21.5"));
        // matches() covers the whole capture, so any other output during the request fails the
        // test; the date part must look like 05/03/2024-14:07
        assertTrue(journal.toString(), journal.toString().matches(
                "(?s)127\\.0\\.0\\.1 \\| \\d\\d/\\d\\d/\\d{4}-\\d\\d:\\d\\d \\| \\Q" + RESPONSE + "\\E21\\.5\\s*"));
    }

    @Test
    public void valeurAleatoireSansParametre() throws Exception
    {
        String reponse = Requete.envoie(8999, "GET /ds2438 HTTP/1.0");
        assertTrue(reponse, reponse.contains(RESPONSE));
        // everything after the prefix must parse as a float; parseFloat trims surrounding
        // whitespace
        float valeur = Float.parseFloat(reponse.substring(reponse.indexOf(RESPONSE) + RESPONSE.length()));
        assertTrue(reponse, valeur >= 0 && valeur <= 100);
    }

    @Test
    public void autresRequetesRefusees() throws Exception
    {
        // the request's <b> must come back escaped as &lt;b&gt;
        String reponse = Requete.envoie(8999, "GET /capteur?a=<b> HTTP/1.0");
        assertTrue(reponse, reponse.endsWith("GET /capteur?a=&lt;b&gt; HTTP/1.0 <b>commande ignorée</b><br>"
                + "préfixe attendu : <b>ds2438</b> "));
        // the prefix is right here, so only the method causes the refusal
        reponse = Requete.envoie(8999, "POST /ds2438?value=1 HTTP/1.0");
        assertTrue(reponse, reponse.endsWith("POST /ds2438?value=1 HTTP/1.0 <b>seule la méthode GET est autorisée ! </b> "));
    }
}
