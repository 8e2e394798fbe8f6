/*
 * Holds three stored composables, each stacking an organization info banner above a login header
 * image inside a Column. All three use the text "MyChart" and the same modifier chain ending in
 * 16.dp padding. They differ only in whether the header gets an image source and in the third
 * BannerInfoModel flag.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.graphics.drawable.BitmapDrawable

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.h
import androidx.compose.foundation.layout.i
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.images.LocalImageDataSource

/* Composable lambdas used by OrganizationCardHeader.kt */
object ComposableSingletonsOrganizationCardHeaderKt {
    // Header without an image source.
    internal val `lambda$-1908423359`: @Composable () -> Unit = {
        val bannerInfo = OrganizationCardViewModel.BannerInfoModel("This is a test banner", false, false, null)
        Column {
            // The banner is emitted first, so the Column places it above the header.
            OrganizationInfoBanner(bannerInfo)
            // Here the header gets null in place of an image source.
            OrganizationLoginHeaderImage(null, "MyChart", Modifier.i(120.dp).h().padding(16.dp))
        }
    }
    /**
     * Same layout, but the header gets the mychart_header drawable; the BitmapDrawable cast throws
     * if that resource is not a bitmap.
     */
    internal val `lambda$1408366059`: @Composable () -> Unit = {
        val bannerInfo = OrganizationCardViewModel.BannerInfoModel("This is a test banner", false, false, null)
        val imageSource = LocalImageDataSource(AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable)
        Column {
            OrganizationInfoBanner(bannerInfo)
            OrganizationLoginHeaderImage(imageSource, "MyChart", Modifier.i(120.dp).h().padding(16.dp))
        }
    }
    /**
     * Matches the previous lambda except that the third BannerInfoModel argument is true.
     */
    internal val `lambda$945793791`: @Composable () -> Unit = {
        val bannerInfo = OrganizationCardViewModel.BannerInfoModel("This is a test banner", false, true, null)
        val imageSource = LocalImageDataSource(AppCompatResources.getDrawable(LocalContext.current, R.drawable.mychart_header) as BitmapDrawable)
        Column {
            OrganizationInfoBanner(bannerInfo)
            OrganizationLoginHeaderImage(imageSource, "MyChart", Modifier.i(120.dp).h().padding(16.dp))
        }
    }
}
