/*
 * Stand-in for the podcast's feed host, which these machines can't reach: a small HTTP server on
 * this machine (JDK only). It serves an RSS feed of a few episodes, the episodes' audio (made
 * here as WAV tones, sent at a modest rate as a real host would), a live stream's reply headers,
 * and an HTML page that is not audio. The app's track arrays point at it; tests and the README's
 * start example start it.
 */
package feedhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class FeedHost
{
	/** The port the app's track arrays name. */
	public static final int PORT = 18157;
	public static final String BASE = "http://localhost:" + PORT;

	/** title, description, publication date, length in seconds */
	static final String[][] EPISODES = {
		{ "Patience", "On patience in hard times.", "Mon, 02 Nov 2026 18:00:00 +0000", "1" },
		{ "Gratitude", "On being grateful.", "Mon, 09 Nov 2026 18:00:00 +0000", "2" },
		{ "Mercy", "A long talk on mercy.", "Mon, 16 Nov 2026 18:00:00 +0000", "40" },
	};
	private static final int SAMPLE_RATE = 8000;
	private static final int CHUNK = 4096;
	private static final long CHUNK_DELAY_MILLIS = 20;
	/** How long the feed takes to come, as over a real network. */
	private static final long FEED_LATENCY_MILLIS = 300;

	private final HttpServer server;

	public FeedHost() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException
	{
		new FeedHost().start();
		System.out.println("Feed host at " + BASE + "/feed.xml");
	}

	public FeedHost start()
	{
		server.start();
		return this;
	}

	public void stop()
	{
		server.stop(0);
	}

	public static String episodeUri(int number)
	{
		return BASE + "/episodes/" + number + ".wav";
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		try
		{
			if (path.equals("/feed.xml"))
			{
				Thread.sleep(FEED_LATENCY_MILLIS);
				send(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8), false);
			}
			else if (path.matches("/episodes/\\d+\\.wav"))
			{
				int number = Integer.parseInt(path.replaceAll("\\D", ""));
				if (number < 1 || number > EPISODES.length)
				{
					notFound(exchange);
					return;
				}
				send(exchange, "audio/wav", tone(Integer.parseInt(EPISODES[number - 1][3])), true);
			}
			else if (path.equals("/live"))
			{
				exchange.getResponseHeaders().add("icy-name", "Fatih Seferagic Live");
				exchange.getResponseHeaders().add("icy-description", "Talks and recitation");
				exchange.getResponseHeaders().add("icy-genre", "Spoken");
				exchange.getResponseHeaders().add("icy-br", "64");
				send(exchange, "audio/wav", tone(1), false);
			}
			else if (path.equals("/page.html"))
			{
				send(exchange, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8), false);
			}
			else
			{
				notFound(exchange);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// The client went away, as a cancelled download does.
		}
		finally
		{
			exchange.close();
		}
	}

	private static void notFound(HttpExchange exchange) throws IOException
	{
		exchange.sendResponseHeaders(404, -1);
	}

	private static void send(HttpExchange exchange, String type, byte[] body, boolean paced) throws IOException
	{
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			for (int offset = 0; offset < body.length; offset += CHUNK)
			{
				out.write(body, offset, Math.min(CHUNK, body.length - offset));
				out.flush();
				if (paced)
				{
					sleep();
				}
			}
		}
	}

	private static void sleep()
	{
		try
		{
			Thread.sleep(CHUNK_DELAY_MILLIS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	static String feed()
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Fatih Seferagic</title><link>" + BASE + "</link>");
		for (int i = 0; i < EPISODES.length; i++)
		{
			String[] episode = EPISODES[i];
			xml.append("<item><title>").append(episode[0]).append("</title><description>").append(episode[1])
				.append("</description><pubDate>").append(episode[2]).append("</pubDate><itunes:duration>0:")
				.append(String.format("%02d", Integer.parseInt(episode[3]))).append("</itunes:duration>")
				.append("<enclosure url=\"").append(episodeUri(i + 1)).append("\" type=\"audio/wav\" length=\"")
				.append(toneLength(Integer.parseInt(episode[3]))).append("\"/></item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	/** The size of tone(seconds): a 44-byte header and two bytes a sample. */
	static int toneLength(int seconds)
	{
		return 44 + SAMPLE_RATE * seconds * 2;
	}

	/** A mono 16-bit WAV of a 440 Hz tone. */
	public static byte[] tone(int seconds)
	{
		int samples = SAMPLE_RATE * seconds;
		ByteBuffer wav = ByteBuffer.allocate(toneLength(seconds)).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
			.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
			.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++)
		{
			wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
		}
		return wav.array();
	}
}
