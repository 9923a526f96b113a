// Makes the sample .xlsx files of a user home (they are not kept in git). Run as a single-file program:
//   java -Dlog4j2.statusLoggerLevel=OFF -cp "$(cat target/classpath.txt)" stubs/home/data/samples/MakeXlsx.java <user home>
// data/sales.xlsx: sheet 売上, a title in row 1, the header in row 3, five data rows from row 4.
// templates/invoice.xlsx: sheet 請求書, A4 portrait, print area A1:F20, a PNG picture "ロゴ" at E1.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import javax.imageio.ImageIO;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MakeXlsx {
	public static void main(String[] args) throws Exception {
		File home = new File(args.length > 0 ? args[0] : "users/admin");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet s = wb.createSheet("売上");
			s.createRow(0).createCell(0).setCellValue("2025年4月 売上一覧");
			String[] header = {"日付", "店舗", "商品", "数量", "金額"};
			var row3 = s.createRow(2);
			for (int c = 0; c < header.length; c++) row3.createCell(c).setCellValue(header[c]);
			XSSFCellStyle date = wb.createCellStyle();
			date.setDataFormat(wb.createDataFormat().getFormat("yyyy/mm/dd"));
			String[] shops = {"渋谷店", "梅田店", "札幌店", "渋谷店", "博多店"};
			for (int i = 0; i < 5; i++) {
				var r = s.createRow(3 + i);
				r.createCell(0).setCellValue(LocalDate.of(2025, 4, 1 + i));
				r.getCell(0).setCellStyle(date);
				r.createCell(1).setCellValue(shops[i]);
				r.createCell(2).setCellValue("商品" + (char) ('A' + i));
				r.createCell(3).setCellValue(i + 1);
				r.createCell(4).setCellValue(1200.5 * (i + 1));
			}
			save(wb, new File(home, "data/sales.xlsx"));
		}
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet s = wb.createSheet("請求書");
			s.createRow(0).createCell(0).setCellValue("御請求書");
			s.createRow(2).createCell(0).setCellValue("宛先");
			s.createRow(4).createCell(0).setCellValue("品名");
			s.getRow(4).createCell(3).setCellValue("数量");
			s.getRow(4).createCell(4).setCellValue("金額");
			s.createRow(19).createCell(0).setCellValue("合計");
			s.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);
			s.getPrintSetup().setLandscape(false);
			wb.setPrintArea(0, "A1:F20");
			BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.BLUE);
			g.fillRect(0, 0, 64, 32);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			int idx = wb.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG);
			XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, 4, 0, 6, 2);
			XSSFPicture pic = s.createDrawingPatriarch().createPicture(anchor, idx);
			pic.getCTPicture().getNvPicPr().getCNvPr().setName("ロゴ");
			save(wb, new File(home, "templates/invoice.xlsx"));
		}
	}

	private static void save(Workbook wb, File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			wb.write(out);
		}
		System.out.println("wrote " + file);
	}
}
