package question1;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

// requêtes envoyées sur une socket simple aux simulateurs (toute ligne de requête peut être envoyée)
public class Requete
{
    // attend (au plus 5 secondes) que le port accepte les connexions (ouvert) ou les refuse (fermé)
    public static boolean attend(int port, boolean ouvert) throws Exception
    {
        // 50 tries spaced by 100 ms give the 5 seconds.
        for (int essai = 0; essai < 50; essai++)
        {
            boolean accepte;
            try (Socket socket = new Socket("localhost", port))
            {
                accepte = true;
            }
            catch (IOException e)
            {
                accepte = false;
            }
            if (accepte == ouvert) return true;
            Thread.sleep(100);
        }
        return false;
    }

    // envoie la ligne de requête et renvoie toute la réponse du serveur
    public static String envoie(int port, String ligne) throws Exception
    {
        try (Socket socket = new Socket("localhost", port))
        {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // The blank line ends the request, as in HTTP.
            out.write((ligne + "\r\n\r\n").getBytes());
            out.flush();
            // Reads until the server closes the connection; the 5000 ms timeout makes a server
            // that never closes it throw.
            return new String(socket.getInputStream().readAllBytes());
        }
    }
}
