package com.ralvozo.iptvnovaplayertv.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvozo.iptvnovaplayertv.data.model.Category
import com.ralvozo.iptvnovaplayertv.ui.theme.LocalUIScale

// ── Couleurs ──────────────────────────────────────────────────────────────────
private val OrbBg = Color(0xFF08080C)
private val OrbHeader = Color(0xFF0F0F1A)
internal val OrbAccent = Color(0xFF2252F3)
internal val OrbWhite = Color.White
internal val OrbGray = Color(0xFF70707F)
private val OrbDivider = Color(0xFF20202F)
private val OrbField = Color(0xFF0D0D14)

// ─── Scaffold partagé : sidebar catégories + header recherche + content ───────
@Composable
private fun BrowseScaffold(
    title: String,
    itemCount: Int,
    totalCount: Int,
    searchQuery: String,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit = {},
    categories: List<Category> = emptyList(),
    categoryCounts: Map<String, Int> = emptyMap(),
    selectedCat: Category? = null,
    onCatSelect: (Category) -> Unit = {},
    isLoading: Boolean = false,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // s scales every dp and sp below. For example, with s = 1.5 the sidebar is 360 dp wide.
    val s = LocalUIScale.current

    Row(
        modifier = Modifier.fillMaxSize().background(OrbBg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // ── Sidebar catégories ─────────────────────────────────────────────────
        if (categories.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .width(240.dp * s)
                    .fillMaxHeight()
                    .background(OrbHeader)
                    .padding(vertical = 16.dp * s),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "CATÉGORIES",
                    modifier = Modifier.padding(horizontal = 24.dp * s, vertical = 8.dp * s),
                    color = OrbAccent,
                    fontSize = 11.sp * s,
                    fontWeight = FontWeight.Bold
                )
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    items(categories) { cat ->
                        CategoryMenuItem(
                            label = cat.name,
                            count = categoryCounts[cat.name] ?: 0,
                            active = selectedCat == cat,
                            onClick = { onCatSelect(cat) }
                        )
                    }
                }

                CategoryMenuItem(label = "Retour", active = false, onClick = onBack, isBack = true)
            }
        }

        // ── Zone principale ────────────────────────────────────────────────────
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ── Header ─────────────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp * s),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Taking the leftover width pushes the search field to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = OrbWhite,
                        fontSize = 32.sp * s,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        text = "$itemCount / $totalCount éléments",
                        color = OrbGray,
                        fontSize = 12.sp * s
                    )
                }

                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = onSearch,
                    modifier = Modifier.width(280.dp * s),
                    placeholder = {
                        Text("Rechercher...", color = OrbGray, fontSize = 13.sp * s)
                    },
                    trailingIcon = {
                        IconButton(onClick = onRefresh) {
                            // Petite icône rafraîchir (flèche ronde)
                            Canvas(modifier = Modifier.size(18.dp * s)) {
                                // The arc starts at 12 o'clock (-90°) and sweeps 270° clockwise.
                                // The gap left in the top-left quarter makes it read as a refresh
                                // arrow.
                                drawArc(
                                    color = OrbGray,
                                    startAngle = -90f,
                                    sweepAngle = 270f,
                                    useCenter = false,
                                    style = Stroke(width = 1.8f * s * density)
                                )
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp * s),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = OrbWhite,
                        unfocusedTextColor = OrbWhite,
                        focusedContainerColor = OrbField,
                        unfocusedContainerColor = OrbField,
                        cursorColor = OrbAccent,
                        focusedBorderColor = OrbAccent,
                        unfocusedBorderColor = OrbDivider
                    )
                )
            }

            // ── Contenu ────────────────────────────────────────────────────────
            if (isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = OrbAccent)
                }
            } else {
                content()
            }
        }
    }
}
