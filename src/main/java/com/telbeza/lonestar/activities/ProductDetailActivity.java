/*
 * Shows one catalog Product passed in the launching intent: its cached image, name and price, and
 * an HTML description built from its fields in a WebView. The download button opens the product's
 * Play Store URL and the close button finishes the screen.
 */
package com.telbeza.lonestar.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.repository.models.Product;
import com.telbeza.lonestar.util.SkyscapeLinks;

import java.io.File;

public class ProductDetailActivity extends BaseActivity{
	private ImageView closeButton;
	private ImageView productImage;
	private TextView productNameView;
	private TextView priceView;
	private Button downloadButton;
	private WebView descriptionView;
	private Product product;
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_product_detail);
		getApplicationContext();
		// Order matters: the product must be read before bindViews uses it. Views bound
		// there must exist before setListeners sets their listeners.
		readProduct();
		bindViews();
		setListeners();
	}

	
	private void readProduct() {
		// The caller must put the product under "catalog_sorted_product"; bindViews reads its
		// fields right after.
		product = (Product) getIntent().getParcelableExtra("catalog_sorted_product");
		
	}


	private void bindViews(){
		closeButton = (ImageView)this.findViewById(R.id.btn_close);		
		productImage = (ImageView)this.findViewById(R.id.image_product);
		
		// Example: an image path "a.png" is looked up as the base dir, then
		// Lonestar_catalog_images, then a.png; if that file is not on disk, a question-mark
		// placeholder is shown.
		File cacheDir = new File(AppStorage.getBaseDirPath(this)+ File.separator + "Lonestar_catalog_images");
		File imagefile = new File(cacheDir + File.separator + product.getImagePath());
		if (imagefile.exists()) {
			Glide.with(this).load(imagefile).into(productImage);
		} else {
			productImage.setImageResource(R.drawable.questionmark);
		}
		
		
		productNameView = (TextView)this.findViewById(R.id.txt_product_name);		
		productNameView.setText(product.getProductName());
		
		priceView = (TextView)this.findViewById(R.id.txt_product_price);
		priceView.setText(product.getPrice());
	
		downloadButton = (Button)this.findViewById(R.id.btn_download);
		descriptionView = (WebView)this.findViewById(R.id.descriptionView);
		
		// The HTML is built by plain string concatenation, so product text is inserted as-is and
		// any markup in it is rendered.
		String description = "<html><head><style>body { text-align: justify; font-size: 16; font-family:Avenir Next; color: GRAY;} </style></head><body>";
		description = description + "Download the FREE app and view selected topics.";			
		description = description + "<br/><br/>ABOUT: "+ product.getProductName() +" <br/> "+ product.getShortDescription()+" <br/>";
		
		String basedOn = product.getPrintEditionBasedOn();
		// Each optional line is added only when its value is non-null, non-empty and not the
		// literal text "null".
		if (basedOn != null && !basedOn.equals("") && !basedOn.equals("null")) {
			description = description + "<br/>Based on: "+ basedOn ;
		}
		String authorName = product.getAuthor();
		if (authorName != null && !authorName.equals("") && !authorName.equals("null")) {
			description = description + "<br/>Author: "+ authorName ;
		}
		String editor = product.getEditor();
		if (editor != null && !editor.equals("") && !editor.equals("null")) {
			description = description + "<br/>Editor: "+ editor ;
		}
		String publisherName = product.getPublisherName();
		if (publisherName != null && !publisherName.equals("") && !publisherName.equals("null")) {
			description = description + "<br/>Publisher: "+ publisherName ;
		}
		
		String isbn13 = product.getISBN13();
		if (isbn13 != null && !isbn13.equals("") && !isbn13.equals("null")) {
			// Unlike the other optional lines, the ISBN line ends with its own break before the
			// full description.
			description = description + "<br/>ISBN13: "+ isbn13 + "<br/>";
		}	
		description = description + "<br/>FULL DESCRIPTION:<br/>"+ product.getFullDescription();
		
		description = description + "</body></html>";
		
		// A null base URL and UTF-8 HTML are passed, so the page is rendered from the string
		// alone.
		descriptionView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
		descriptionView.setBackgroundColor(ContextCompat.getColor(this, R.color.product_detail_description_bg));
	}
	
	private void setListeners(){
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});		
		
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SkyscapeLinks.openLink(ProductDetailActivity.this, product.getPlayStoreURL());
			}
		});
	}

}
