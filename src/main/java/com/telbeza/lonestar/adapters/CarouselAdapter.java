/*
 * Displays catalog products as carousel cards, each with the product name and its cached catalog
 * image, and opens ProductDetailActivity with the product on tap. Two lists are kept: allProducts
 * holds everything passed to updateProducts, shownProducts is what the RecyclerView draws;
 * filtering searches allProducts and replaces shownProducts, and updateProducts resets
 * shownProducts to the full list. Matching ignores case and looks at the name and the short
 * description.
 */
package com.telbeza.lonestar.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.activities.ProductDetailActivity;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.repository.models.Product;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The catalog carousel of the purchase screen. The filter keeps the products whose name or short
 * description contains the keyword; a tap opens the product's detail screen.
 */
public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.ProductHolder> implements Filterable {

    private final Context context;
    /**
     * Every product last given to updateProducts; the filter searches this list, not the filtered
     * one, so both narrowing and widening a search work.
     */
    private List<Product> allProducts;
    /**
     * The products currently drawn; positions in onBindViewHolder and getItemCount refer to this
     * list.
     */
    private List<Product> shownProducts;

    public CarouselAdapter(Context context, Product[] products) {
        this.context = context;
        updateProducts(products);
    }

    /**
     * Replaces the products that the filter searches, and shows them all.
     */
    public void updateProducts(Product[] products) {
        // The array is copied into a new list, so later changes to the caller's array do not alter
        // the adapter's list.
        allProducts = new ArrayList<>(Arrays.asList(products));
        shownProducts = allProducts;
        notifyDataSetChanged();
    }

    @Override
    public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.carousel_item, parent, false);
        return new ProductHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, int position) {
        final Product product = shownProducts.get(position);
        holder.name.setText(product.getProductName());
        // The same image file and placeholder as ProductDetailActivity.
        File image = new File(AppStorage.getBaseDirPath(context) + File.separator + "Lonestar_catalog_images"
                + File.separator + product.getImagePath());
        // A product whose image is not yet on disk shows the question-mark drawable rather than an
        // empty view.
        if (image.exists()) {
            Glide.with(context).load(image).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.questionmark);
        }
        // The listener captures this position's product, so a rebound holder opens the product it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProductDetailActivity.class);
                intent.putExtra("catalog_sorted_product", product);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownProducts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The keyword is trimmed and lower-cased with Locale.ROOT, and contains
                // lower-cases the text the same way, so " Heart " matches a product named "Heart
                // Failure"; a null or blank constraint keeps every product.
                String keyword = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<Product> found = new ArrayList<>();
                for (Product product : allProducts) {
                    if (keyword.isEmpty() || contains(product.getProductName(), keyword)
                            || contains(product.getShortDescription(), keyword)) {
                        found.add(product);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The found list replaces shownProducts wholesale, and notifyDataSetChanged
                // redraws all cards.
                shownProducts = (List<Product>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    private static boolean contains(String text, String keyword) {
        // A null name or description simply does not match instead of throwing.
        return text != null && text.toLowerCase(Locale.ROOT).contains(keyword);
    }

    static class ProductHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ProductHolder(View view) {
            super(view);
            image = view.findViewById(R.id.carousel_product_image);
            name = view.findViewById(R.id.carousel_product_name);
        }
    }
}
