/*
 * Shows a three-page intro in a ViewPager2 whose pages are fixed fragment instances. A page-change
 * callback swaps the page-indicator image and hides the continue image on the last page. Tapping
 * continue moves one page forward. Back moves one page backward and leaves the screen only from
 * the first page.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.fragments.FragmentIntro01;
import mic.app.gastosdiarios_clasico.fragments.FragmentIntro02;
import mic.app.gastosdiarios_clasico.fragments.FragmentIntro03;

public class ActivityWelcome extends FragmentActivity {

    private ViewPager2 viewPager;
    private ImageView imageContinue, imagePoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        viewPager = findViewById(R.id.viewPager);
        AdapterWelcome adapterWelcome = new AdapterWelcome(this);
        viewPager.setAdapter(adapterWelcome);
        // The callback uses imageContinue and imagePoints, which are assigned further down in
        // onCreate.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Visibility is restored first, because the last page hides the continue image and
                // the user can swipe back from there.
                imageContinue.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0:
                        imageContinue.setImageResource(R.drawable.continue_blue);
                        imagePoints.setImageResource(R.drawable.points_01);
                        break;
                    case 1:
                        imageContinue.setImageResource(R.drawable.continue_blue);
                        imagePoints.setImageResource(R.drawable.points_02);
                        break;
                    // Every position past 1, the last of the three pages, hides the continue
                    // image.
                    default:
                        imageContinue.setVisibility(View.GONE);
                        imagePoints.setImageResource(R.drawable.points_03);
                        break;
                }
            }
        });
        imageContinue = findViewById(R.id.imageContinue);
        imageContinue.setImageResource(R.drawable.continue_blue);
        imageContinue.setOnClickListener(view -> {
            int currentItem = viewPager.getCurrentItem();
            // Smooth-scrolls to the next page; the image is hidden on the last page.
            viewPager.setCurrentItem(currentItem + 1, true);
        });
        imagePoints = findViewById(R.id.imagePoints);
    }

    /**
     * Supplies the three intro fragments, built once in the constructor. createFragment returns
     * the stored instance for the position, so the page order matches the list order.
     */
    static class AdapterWelcome extends FragmentStateAdapter {

        private final List<Fragment> listFragments = new ArrayList<>();

        public AdapterWelcome(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            listFragments.add(new FragmentIntro01());
            listFragments.add(new FragmentIntro02());
            listFragments.add(new FragmentIntro03());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return listFragments.get(position);
        }

        @Override
        public int getItemCount() {
            return listFragments.size();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only on the first page; elsewhere back moves to the
        // previous page.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        }
        else viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }
}
