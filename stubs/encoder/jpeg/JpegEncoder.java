/*
 * Stand-in for the outside JPEG encoder package encoder.jpeg, which no
 * registry serves. It keeps only what HDataNode.getBlobData calls and hands
 * the work on to the JDK's javax.imageio JPEG writer.
 */
package encoder.jpeg;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JpegEncoder {
    Image image;
    int quality;
    OutputStream out;

    /**
     * @param image    a loaded image.
     * @param quality  JPEG quality, 0 to 100.
     * @param out      where the JPEG data goes.
     */
    public JpegEncoder(Image image, int quality, OutputStream out) {
        this.image = image;
        this.quality = quality;
        this.out = out;
    }

    /** Writes the image as a JPEG to the output stream. */
    public void Compress() {
        BufferedImage rgb = new BufferedImage(image.getWidth(null), image.getHeight(null),
                                              BufferedImage.TYPE_INT_RGB);
        Graphics g = rgb.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try {
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(rgb, null, null), param);
            ios.close();
        }
        catch (IOException x) {
            System.out.println("JpegEncoder: " + x.getMessage());
        }
        writer.dispose();
    }
}
