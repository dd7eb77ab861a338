package question1;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Version Applet de "SimulateurDS2438"
// (cette classe n'est pas directement exécutable par "java", il faut utiliser "appletviewer")
public class SimulateurDS2438 extends JApplet implements Runnable 
{
    // temps d'attente entre les requêtes http (millisecondes)
    public static final int TIME_OUT = 500;

    /**
     * Thread that runs the server loop. run() compares against it, so calling run() from another
     * thread does nothing. stop() interrupts it, but an interrupt does not wake accept(). The loop
     * sees the flag only when accept() times out, within TIME_OUT, then closes the ServerSocket.
     * For that reason stop() sleeps for the same TIME_OUT.
     */
    private Thread local;
    
    // préfixe d'URL (à spécifier en paramètre PREFIX de la balise APPLET)
    private String urlPrefix = "ds2438";

    // numéro de port du serveur http (à spécifier en paramètre PORT de la balise APPLET)
    private int port = 8999;

    // zone de log des requêtes (affichage adresse client et réponse du capteur)
    private TextArea zone = new TextArea(40,100);

    // chaîne de caractères envoyée par le capteur virtuel
    // (correspond à la valeur fournie par un capteur DS2438 réel)
    private static final String RESPONSE = 
            "# ibutton: DS2438; Adapter: DS9097U; Port: COM2;<br>" +
            "1C0000000D536B26=";

    // Quand le navigateur charge l'applet dans la page Web, init() 
    // est la première fonction appelée après le constructeur par défaut de l'applet
    @Override
    public void init()
    {
        // désactive la vérification d'accès à la file d'événements système
        getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);

        // récupère éventuellement le préfixe d'URL à passer en paramètre via la balise APPLET (sinon il reste à "ds2438")
        try
        {
            // If getParameter throws, neither PREFIX nor PORT is read and both keep their
            // defaults.
            String val = getParameter("PREFIX");
            if(val != null) urlPrefix = val;
            // récupère éventuellement le numéro de port à passer en paramètre via la balise APPLET (sinon il reste à "8999")
            try
            {
                val = getParameter("PORT");
                // A non-numeric PORT leaves 8999. Both parameters are read before local.start(),
                // so this must stay above it for the server to bind the chosen port.
                if(val != null) port = Integer.parseInt(val);
            }
            catch(NumberFormatException nfe){ }
        }
        catch(Exception e){ }

        // affiche une page web composée d'en-tête et zone centrale (journal de l'applet)
        // BorderLayout(5,5) = ajoute un "vide" de 5 pixels entre les composants
        setLayout(new BorderLayout(5,5));
        // alignement à gauche des composants dans la rangée
        JPanel ligne1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // ajoute un composant JLabel dans la ligne 1
        ligne1.add(new JLabel("from | "));
        // The three labels head the columns of each log line: client address, date, response.
        ligne1.add(new JLabel("date | "));
        ligne1.add(new JLabel("response sent by the virtual sensor"));
        // ajoute la ligne 1 en haut de la page ("north")
        add("North", ligne1);
        // ajoute la zone centrale contenant le journal de l'applet
        add("Center", zone);
        // NB: avec BorderLayout il ne peut y avoir que 5 composantes au maximum (north, south, east, west, center)

        // initialisation de l'objet simulant le capteur virtuel
        //      (son Thread met en oeuvre un serveur http local)
        local = new Thread(this);
        // positionnement de la priorité du thread au maximum
        local.setPriority(Thread.MAX_PRIORITY);
        // démarrage du thread
        local.start();
    }

    // appelée par le navigateur quand l'utilisateur quitte la page Web contenant 
    // l'applet, ou arrête/ferme le navigateur (les requêtes http suivantes 
    // n'auraient alors pas de réponse)
    @Override
    public void stop()
    {
        // interrompt le thread d'écoute du serveur http local
        local.interrupt();
        // effectue une pause d'une demi-seconde
        try{ Thread.sleep(TIME_OUT); }
        catch(Exception e){ }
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
                    // Each pass serves at most one connection. If the client sends no line
                    // (readLine gives null), an empty line or "GET" with no URL, tokenizing throws
                    // and the catch swallows it. No reply is sent and the connection is closed.
                    Socket clientSocket = null;
                    BufferedReader in = null;
                    DataOutputStream out = null;
                    try // pour chaque requête reçue
                    {
                        /* en cas d'absence de requêtes,
                         * accept() attend "TIME_OUT" millisecondes
                         * puis une exception d'expiration
                         * est générée (provoquant le passage dans
                         * la clause catch, et la boucle remonte
                         * au "while")
                         */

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
                                // The log gets the raw value, and the HTML body only its escaped
                                // form.
                                String client = clientSocket.getInetAddress().getHostAddress(); 
                                // affiche la réponse du capteur dans la zone de log
                                zone.append(client + " | " + dt + " | " + RESPONSE + value +"\n");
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
                    finally // dans tous les cas, ferme les sockets
                    {
                        if(in!=null) in.close();
                        if(out!=null) out.close();
                        if(clientSocket!=null) clientSocket.close();
                    }
                }
                // ferme la serverSocket
                if(serverSocket != null) serverSocket.close();
            }
        }
        // par exemple si le port du serveur est déjà utilisé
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
        // value. RESPONSE and urlPrefix, which may come from the PREFIX parameter, are inserted as
        // they are, so the <br> in RESPONSE stays markup.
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
