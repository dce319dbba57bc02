/*
 * Holds one repository index, a name and its module entries, as parsed by Gson from a remote
 * zenithrepo.json, and offers lookups by module name within one index or across every index cached
 * in RepoModule's map. syncRepositories builds fresh indexes from RepoModule's location list, and
 * RepoCommand merges them into the shared map.
 */
package com.branefen.blogspot.mmrepo;

import com.google.gson.annotations.Expose;
import com.branefen.blogspot.zenith.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Repository {

    @Expose(serialize = true, deserialize = true)
    private String repoName;

    @Expose(serialize = true, deserialize = true)
    private List<RepositoryEntry> entries = new ArrayList<>();

    /**
     * No-argument constructor for Gson; entries starts as an empty list unless the JSON supplies
     * one.
     */
    public Repository() { }

    public Repository(String name) {
        this.repoName = name;
    }
    
    public String getName() {
        return repoName;
    }

    public List<RepositoryEntry> getEntries() {
        return entries;
    }

    /**
     * Builds a new list of names on each call, in entry order.
     */
    public List<String> getModuleNameEntries() {
        List<String> buffer = new ArrayList<>();
        entries.forEach(entry -> buffer.add(entry.getName()));
        return buffer;
    }

    /**
     * Returns the first entry whose name matches exactly, or null when none does.
     */
    public RepositoryEntry getEntry(String name) {
        RepositoryEntry entry = null;

        for (RepositoryEntry repoEntry : entries) {

            if (repoEntry.getName().equals(name)) {
                entry = repoEntry;
                break;
            }
        }

        return entry;
    }

    /**
     * Stops at the first repository listing the name; if none does, the loop ends on the last
     * repository, where getEntry finds nothing and returns null, and an empty map also gives null.
     */
    public static RepositoryEntry searchGlobal(String query) {
        Repository repoBuffer = null;

        for (Repository repo : RepoModule.getRepositories().values()) {
            repoBuffer = repo;
            if (repo.getModuleNameEntries().contains(query))
                break;
        }

        if (repoBuffer == null)
            return null;

        return repoBuffer.getEntry(query);
    }

    /**
     * Unmatched names are dropped, so the result keeps query order but can be shorter than the
     * query list.
     */
    public static List<RepositoryEntry> searchMultiGloabl(String... queries) {
        List<RepositoryEntry> buffer = new ArrayList<>();

        for (String query : queries) {
            RepositoryEntry entry = searchGlobal(query);
            if (entry != null)
                buffer.add(entry);
        }

        return buffer;
    }

    /**
     * Fetches each location's zenithrepo.json on the calling thread. An IOException skips only
     * that location, and results are keyed by repoName, so two locations publishing the same name
     * leave the later one in the map.
     */
    public static Map<String, Repository> syncRepositories() {
        Map<String, Repository> buffer = new HashMap<>();
        RepoModule.getRepoLocations().forEach(baseurl -> {
            if (!URLValidator.validate(baseurl + "/zenithrepo.json"))
                return;

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(baseurl + "/zenithrepo.json").openStream()))) {
                Repository repo = JsonUtils.getGson().fromJson(reader, Repository.class);

                if (repo != null)
                    buffer.put(repo.getName(), repo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        return buffer;
    }
}
