#!/usr/bin/perl
# Stands in for the command-line tool's DB-utility collector, which this machine lacks, in the one
# form TFADbUtlThread runs: tfactl.pl <categoryid> <commandid> <time zone>. It writes this
# machine's figures for the resource <commandid> (server_disk: df -kP; server_network:
# /proc/net/dev), one JSON record a line, to a file under <tfaHome>/tmp and prints
# "JsonFile to generate <file>", which the thread reads, indexes and removes.
use strict;
use warnings;
use POSIX qw(strftime);
use File::Basename;
use Sys::Hostname;

my ($category, $command, $tz) = @ARGV;
die "usage: tfactl.pl <categoryid> <commandid> <time zone>\n" unless defined $tz;
$ENV{TZ} = $tz;
POSIX::tzset();
my @t = localtime();
my $stamp = strftime("%Y%m%d%H%M%S", @t) . "000";
my $host = hostname();

my @records;
if ($command eq "server_disk") {
    open(my $df, "-|", "df", "-kP") or die "df: $!\n";
    <$df>;
    while (<$df>) {
        my ($fs, $size, $used, $avail, $pct, $mount) = split;
        next unless defined $mount;
        $pct =~ s/%//;
        push @records, qq({"data_type":"server_disk","hostname":"$host","timestamp":$stamp,)
            . qq("filesystem":"$fs","mount":"$mount","size_kb":$size,"used_kb":$used,"available_kb":$avail,"used_pct":$pct});
    }
    close($df);
} elsif ($command eq "server_network") {
    open(my $dev, "<", "/proc/net/dev") or die "/proc/net/dev: $!\n";
    while (<$dev>) {
        next unless /^\s*([^:\s]+):\s*(.*)$/;
        my ($if, @n) = ($1, split(' ', $2));
        push @records, qq({"data_type":"server_network","hostname":"$host","timestamp":$stamp,)
            . qq("interface":"$if","rx_bytes":$n[0],"rx_packets":$n[1],"tx_bytes":$n[8],"tx_packets":$n[9]});
    }
    close($dev);
} else {
    die "tfactl.pl: $category $command is not supported here\n";
}

my $file = dirname(dirname(__FILE__)) . "/tmp/tfactl_${category}_${command}_$$.json";
open(my $out, ">", $file) or die "$file: $!\n";
print $out "$_\n" for @records;
close($out);
print "JsonFile to generate $file\n";
