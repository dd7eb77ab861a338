package question1;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

// Version Application de "SimulateurDS2438"
public class AppliSimulateurDS2438 implements Runnable 
{
    // temps d'attente entre les requêtes http (millisecondes)
    public static final int TIME_OUT = 500;

    /**
     * Thread that runs the server loop. run() compares against it, so calling run() directly from
     * another thread does nothing. Nothing in this class interrupts it, so the loop runs until the
     * process ends or an exception reaches the outer catch.
     */
    private Thread local;
    
    // préfixe d'URL
    private String urlPrefix = "ds2438";

    // numéro de port du serveur http
    private int port = 8999;

    // chaîne de caractères envoyée par le capteur virtuel
    // (correspond à la valeur fournie par un capteur DS2438 réel)
    private static final String RESPONSE = 
            "# ibutton: DS2438; Adapter: DS9097U; Port: COM2;<br>" +
            "1C0000000D536B26=";


    /**
     * The constructor starts the server thread and main returns at once. That thread is
     * non-daemon, so it keeps the JVM running.
     */
    public static void main(String [] param)
    {
        new AppliSimulateurDS2438();
    }

    /**
     * Field initializers (port, urlPrefix) run before this body, so the thread started here
     * already sees their values.
     */
    public AppliSimulateurDS2438()
    {
        // initialisation de l'objet simulant le capteur virtuel
        //      (son Thread met en oeuvre un serveur http local)
        local = new Thread(this);
        // positionnement de la priorité du thread au maximum
        local.setPriority(Thread.MAX_PRIORITY);
        // démarrage du thread
        local.start();
    }

    public void run()
    {
        try
        {
            // vérifie que la méthode run() est accédée par le bon thread
            if(local == Thread.currentThread())
            {
                // enrôle le port "port" (par défaut l'URL est "http://localhost:8999/ds2438")
                ServerSocket serverSocket = new ServerSocket(port); 
                // initialise à 500ms l'expiration de temporisation
                serverSocket.setSoTimeout(TIME_OUT);

                // tant que le thread n'a pas été interrompu
                // (émule un serveur http accessible à l'URL http://localhost:8999/ds2438)
                while(!local.isInterrupted())
                {
                    // socket client
                    Socket clientSocket = null;
                    BufferedReader in = null;
                    DataOutputStream out = null;
                    // Each pass serves at most one connection. accept() gives up after TIME_OUT,
                    // so the interruption flag is checked again every 500 ms. If the client sends
                    // no line (readLine gives null), an empty line or "GET" with no URL,
                    // tokenizing throws and the catch swallows it. No reply is sent and the
                    // connection is closed.
                    try 
                    {
                        // patiente jusqu'à la prochaine requête GET
                        clientSocket = serverSocket.accept();
                        // flux d'entrée : lecture de la requête GET reçue du réseau
                        in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                        // flux de sortie : envoi de la réponse vers le réseau
                        out = new DataOutputStream(clientSocket.getOutputStream());
                        // analyse la requête GET
                        String chaine = in.readLine();
                        // StringTokenizer: découpe par défaut en se basant sur les séparateurs (espace,tab,backslashn,backslashr)
                        StringTokenizer st = new StringTokenizer(chaine);
                        // analyse 1er mot
                        if (st.nextToken().equals("GET"))
                        {
                            // analyse 2è mot
                            String urlCmd = st.nextToken();
                            // valeur envoyée par le capteur virtuel
                            // par défaut la valeur est un flottant aléatoire compris entre 0.0 et 100.0
                            String value = Float.toString((float)Math.random()*100); 
                            // découpe l'URL suivant les séparateurs (slash,ampersand,interrogation,égal,espace)
                            st = new StringTokenizer(urlCmd, "/&?= ");
                            // vérifie le préfixe d'URL "ds2438"
                            if (st.nextToken().equals(urlPrefix))
                            {
                                // il ne reste que les paramètres éventuels dans la chaîne st
                                while (st.hasMoreTokens())
                                {
                                    // valeurs possibles : "value" ou autre

                                    // repère le nom du paramètre
                                    if (st.nextToken(" &?=").equals("value"))
                                    {
                                            // récupère la valeur envoyée par le capteur virtuel
                                            value = st.nextToken(" &?=");
                                    }
                                }
                                // The URL is split on / & ? = and space, so "/ds2438?value=21.5"
                                // gives "ds2438", "value", "21.5" and the reply carries "21.5". A
                                // later "value" replaces an earlier one. A trailing "value" with
                                // nothing after it throws, and nothing is sent. Without the
                                // parameter, the value is a float in [0, 100); one below 0.001
                                // prints in exponent form such as "5.0E-4".
                                Calendar cal = Calendar.getInstance();
                                // format court de la date selon la locale France
                                DateFormat ds = DateFormat.getDateInstance(DateFormat.SHORT, Locale.FRANCE);
                                // format court de l'heure selon la locale France
                                DateFormat hs = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.FRANCE);
                                // date + heure formatées (ex : 16/02/03-10:28)
                                String dt = ds.format(cal.getTime()) + "-" + hs.format(cal.getTime());
                                // The value is printed raw here, but only its escaped form goes
                                // into the HTML body.
                                String client = clientSocket.getInetAddress().getHostAddress(); 
                                // affiche la réponse du capteur sur la sortie standard
                                System.out.println(client + " | " + dt + " | " + RESPONSE + value +"\n");
                                // envoi la réponse du capteur virtuel vers le navigateur en réponse à sa requête
                                send(out, RESPONSE + echappeHtml(value));
                            }
                            else
                            {
                                // la requête GET ne porte pas sur le capteur simulé
                                send(out,echappeHtml(chaine) + " <b>commande ignorée</b><br>" +
                                         "préfixe attendu : <b>"+urlPrefix+"</b> ");
                            }
                        } 
                        else
                        {
                            // la requête ne comporte pas la méthode GET
                            send(out,echappeHtml(chaine) + " <b>seule la méthode GET est autorisée ! </b> ");
                        }
                    }
                    catch(Exception e)
                    {
                        // aucune erreur n'est affichée (entre autre l'expiration de socket)
                    }
                    finally 
                    {
                        // dans tous les cas, ferme les sockets
                        if(in!=null) in.close();
                        if(out!=null) out.close();
                        if(clientSocket!=null) clientSocket.close();
                    }
                }
                // ferme la serverSocket
                if(serverSocket != null) serverSocket.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes a minimal HTTP/1.0 response. Content-Length is taken from the same byte array that is
     * written, so it matches the body in the platform default charset. reponse.length() would
     * differ for text such as "ignorée". Write errors are printed and not rethrown, so the caller
     * still reaches its finally.
     */
    public void send(DataOutputStream out, String reponse) throws Exception
    {
        try
        {
            // réponse HTTP 1.0
            out.write(("HTTP/1.0 200 OK\r\n").getBytes());
            // Content-Length correspond à la longueur (en octets) de la réponse envoyée
            byte[] corps = reponse.getBytes();
            out.write(("Content-Length: "+corps.length+"\r\n").getBytes());
            // The blank line ("\r\n\r\n") ends the headers, and the body must follow it directly.
            out.write("Content-Type: text/html\r\n\r\n".getBytes());
            // envoi effectif de la réponse
            out.write(corps);
            out.flush();
            
        }
        catch(Exception e){ e.printStackTrace(); }
    }

    // neutralise les caractères spéciaux HTML d'un texte renvoyé au navigateur
    private static String echappeHtml(String texte)
    {
        // Replaces only < > & and "; other characters, including the single quote, pass unchanged.
        // Example: "a<b&c" becomes "a&lt;b&amp;c". It is applied to the request line and the
        // value. RESPONSE and urlPrefix are inserted as they are, so the <br> in RESPONSE stays
        // markup.
        StringBuilder sb = new StringBuilder();
        for (char c : texte.toCharArray())
        {
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
