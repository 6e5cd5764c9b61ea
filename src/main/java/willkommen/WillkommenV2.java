/*
 * Greets members with a text message and a generated banner. A real join posts to a fixed text
 * channel, and "!test" in a guild posts the same greeting for its author in that channel. Both
 * paths add a rules link button, pass the action through addBanner and queue it. getWelcomeBanner
 * draws the name, a title and a circular avatar onto a downloaded background, then returns a
 * temporary PNG, or null on failure, in which case the greeting goes out without an image.
 */
package willkommen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.ItemComponent;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.requests.restaction.MessageAction;
import net.dv8tion.jda.api.utils.AttachmentOption;

public class WillkommenV2 extends ListenerAdapter {
    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // A link button opens its URL in the client and raises no interaction, so no button
        // handler is involved.
        Button link = Button.link("https://discord.com/channels/966268449955401760/966268450215456856", "Regelwerk");

        // getMember and getGuild need a guild message, which the isFromGuild test ensures before
        // they are called.
        if (event.getMessage().getContentStripped().equals("!test") && event.isFromGuild()) {
            addBanner(event.getChannel()
                    .sendMessage("Willkomen " + event.getMember().getAsMention() + " im " + event.getGuild().getName() + "!\n" +
                            "Wir sind nun " + event.getGuild().getMemberCount() + " Member")
                    .setActionRow(link), event.getMember())
                    .queue();
        }
    }

    @Override
    public void onGuildMemberJoin(GuildMemberJoinEvent event) {
        Button link = Button.link("https://discord.com/channels/966268449955401760/966268450215456856", "Regelwerk");

        addBanner(event.getGuild().getTextChannelById("992951822631321631")
                .sendMessage("Willkomen " + event.getMember().getAsMention() + " im " + event.getGuild().getName() + "!\n" +
                        "Wir sind nun " + event.getGuild().getMemberCount() + " Member")
                .setActionRow(link), event.getMember())
                .queue();
    }

    /**
     * Attaches the member's banner when it could be drawn; without it the welcome goes out alone.
     * addFile opens the temporary PNG at once, so the file is deleted right after.
     */
    private MessageAction addBanner(MessageAction message, Member member) {
        File banner = getWelcomeBanner(member);
        if (banner != null) {
            message.addFile(banner);
            banner.delete();
        }
        return message;
    }

    public File getWelcomeBanner(Member member) {
        try {
            URL imageUrl = new URL("https://cdn.discordapp.com/attachments/1010678792127254528/1010691529834242108/g.png");
            BufferedImage image;
            try (InputStream in = imageUrl.openStream()) {
                image = ImageIO.read(in);
            }

            Graphics2D graphics2D = image.createGraphics();
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics2D.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            //Member Username
            graphics2D.setColor(Color.WHITE);

            // The face is loaded from a fixed file path at 120 points. An unreadable file raises
            // IOException and a malformed one FontFormatException, and both end in a null return.
            Font customFont = Font.createFont(Font.TRUETYPE_FONT, new File("/home/container/SF Sports Night.ttf")).deriveFont(120f);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Registering makes the face known by name, and the title font is later built by name
            // only; if that name matches no registered family, Java substitutes its default font.
            ge.registerFont(customFont);
            Font font = new Font("SF Sports Night", Font.BOLD, 120);
            AffineTransform affinetransform = new AffineTransform();
            FontRenderContext frc = new FontRenderContext(affinetransform, true, true);
            int textwidth = (int) (customFont.getStringBounds(member.getEffectiveName(), frc).getWidth());
            // The text's left edge sits half its width left of x = 960, so a name 500 pixels wide
            // starts at 710 and ends at 1210.
            int posx = 960 - (textwidth / 2);

            graphics2D.setFont(customFont);
            graphics2D.drawString(member.getEffectiveName(), posx, 890);

            //Willkommen
            graphics2D.setColor(Color.WHITE);

            Font font2 = new Font("SF Sports Night", Font.BOLD, 150);
            graphics2D.setFont(font2);
            int textwidth2 = (int)(font2.getStringBounds("Willkommen", frc).getWidth());
            int posx2 = 960 - (textwidth2 / 2);

            graphics2D.drawString("Willkommen", posx2, 750);

            //Avatar
            URL imageUrl1 = new URL(member.getUser().getEffectiveAvatarUrl() + "?size=4096");
            BufferedImage temp;
            try (InputStream in1 = imageUrl1.openStream()) {
                temp = ImageIO.read(in1);
            }
            // A new ARGB buffer starts fully transparent, so pixels outside the clip stay
            // transparent rather than keeping the avatar's corners.
            BufferedImage image1 = new BufferedImage(temp.getWidth(), temp.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D drawBuf1 = image1.createGraphics();

            graphics2D.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            graphics2D.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);

            // Each clip call intersects with the previous clip. For a 512 by 512 avatar, the
            // rounded square has 75-pixel corner radii and fully contains the inscribed circle, so
            // only a circle of diameter 512 remains.
            drawBuf1.clip(new RoundRectangle2D.Double(0, 0, temp.getHeight(), temp.getHeight(), 150, 150));
            drawBuf1.clip(new Ellipse2D.Double(0, 0, temp.getWidth(), temp.getHeight()));
            drawBuf1.fillRect(20, 20, 10, 10);
            drawBuf1.drawImage(temp, 0, 0, null);
            drawBuf1.dispose();
            // Scaled to 430 by 430 and placed at x = 745, the avatar's centre is at 745 + 215 =
            // 960, on the same vertical axis as both lines of text.
            graphics2D.drawImage(image1.getScaledInstance(430, 430, Image.SCALE_SMOOTH), 745, 70, null);

            //AvatarOutline
            graphics2D.setPaint(Color.WHITE);
            graphics2D.setStroke(new BasicStroke(5.0f));
            // The 5-pixel white ring uses the same bounds as the drawn avatar, so for a square
            // avatar it traces the avatar's circular edge.
            graphics2D.draw(new Ellipse2D.Double(745, 70, 430, 430));

            //Return
            File file = File.createTempFile("welcome", ".png");
            ImageIO.write(image, "png", file);
            System.out.println(file);
            return file;
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        } catch (FontFormatException e) {
            e.printStackTrace();
        }
        return null;
    }
}
